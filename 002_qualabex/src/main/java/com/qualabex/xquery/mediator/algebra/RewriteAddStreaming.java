/*
 * Turns eligible XSource operators of an algebra into stream sources, then gives each streamable
 * use of a streamed variable its own intermediate stream. The rewrite entry point runs one of two
 * passes, chosen by the algorithm argument. In the INITIAL pass, one visitor walks the tree while
 * tracking how often each subtree is evaluated. It picks a new stream SourceId for each eligible
 * XSource, based on the kind of call and on call counts from the prepare context's statistics; a
 * second visitor then installs those ids once the old source infos are reset. In the INTERMEDIATE
 * pass, one visitor counts how many uses of each stream-bound variable could be streamed and keeps
 * only variables whose count matches their usage count; a substitute visitor then gives each use
 * of those variables a new intermediate SourceInfo linked after the variable's stream.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Algebra rewrite rule to add the streaming feature
 * 
 * <h2>Initial form</h2>
 * 
 * <p>XSource operators reading documents, collections, external variables or function
 * results are switched to stream sources.</p>
 * 
 * <h2>Intermediate form</h2>
 * 
 * <p>Variables bound by stream sources whose every usage can be streamed get intermediate
 * streams linked to the stream of the variable.</p>
 */
@SuppressWarnings("unchecked")
public class RewriteAddStreaming extends RewriteRule {
    /** Constant integer indicating rewriting in initial form */
    public static final int INITIAL = 1;

    /** Constant integer indicating rewriting in intermediate form */
    public static final int INTERMEDIATE = 2;

    /**
     * Optimize the algebra
     * 
     * @exception XQueryException
     * 
     * @see RewriteRule#rewrite
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        // Preconditions of both passes; with assertions disabled, an algorithm value other than
        // INITIAL or INTERMEDIATE matches neither branch below and leaves the algebra and the
        // inherited flags untouched.
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert AlgebraUtil.isCandidateForStreaming(algebra.getAlgebraPrepareContext());
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert ((PrepareContextImpl) algebra.getAlgebraPrepareContext()).getStatistics() != null;
        assert algorithm == INITIAL || algorithm == INTERMEDIATE;

        // The initial form needs only the algebra: recursive algebras and algebras without doc
        // sources are skipped without setting any flag.
        if (algorithm == INITIAL) {
            if (!algebra.isRecursive() && (algebra.getNrOfDocSources() > 0)) {
                Map allXSourceToStream = getAllXSourceToStream(algebra);

                // An empty map means no XSource qualified, so nothing is reset and isChanged keeps
                // its previous value.
                if (!allXSourceToStream.isEmpty()) {
                    // removing source info (for other "source" source info's than "stream")
                    ArrayList allSourceInfoToRemove = getAllSourceInfoToRemove(allXSourceToStream);
                    // The source infos of the selected operators are reset while each operator
                    // still holds its old source info, before the visitor below swaps in the
                    // stream source ids.
                    AlgebraResetSourceInfo.resetSourceInfoAddViews(algebra, allSourceInfoToRemove);

                    isChanged = rewriteAddInitialStreaming(algebra, allXSourceToStream);

                    // Every key of the map is an XSource found in this algebra and the visitor
                    // replaces the source id of each one it meets, so a non-empty map must lead to
                    // a change.
                    assert isChanged;

                    // Quantifiers are not recalculated by this rule; only the statistics are
                    // flagged for an update after the change.
                    isCalculateQuantifiersNeeded = false;
                    isUpdateStatisticsNeeded = isChanged;
                }
            }
        }

        // Runs only when the algebra already holds stream sources, such as those the INITIAL form
        // installs, because intermediate streams are linked to an existing stream of a bound
        // variable.
        if (algorithm == INTERMEDIATE) {
            if (algebra.getNrOfStreamSources() > 0) {
                // The analysis visitor decides the whole set first, so that the substitute visitor
                // can link every usage of a chosen variable without repeating the checks.
                Set allVariablesToStream = getAllVariablesToStream(algebra);

                if (!allVariablesToStream.isEmpty()) {
                    isChanged = rewriteAddIntermediateStreaming(algebra, allVariablesToStream);

                    assert isChanged;

                    // The XProject operators are set up again after new source infos have been
                    // placed on the usages.
                    AlgebraSetXProject.setXProject(algebra);

                    isCalculateQuantifiersNeeded = false;
                    isUpdateStatisticsNeeded = isChanged;
                }
            }
        }
    }

    /**
     * Replace the source ids of the selected XSource operators by stream source ids (initial rewrite)
     * 
     * @param algebra
     * @return true in the case the algebra was changed
     * @exception XQueryException
     */
    private static boolean rewriteAddInitialStreaming(Algebra algebra, Map allXSourceToStream)
            throws XQueryException {
        assert algebra != null;
        assert allXSourceToStream != null;
        assert !allXSourceToStream.isEmpty();

        // A fresh visitor is built per call because it keeps the algebra, root and map in fields
        // for the duration of one walk.
        RewriteAddInitialStreamingVisitor visitor = new RewriteAddInitialStreamingVisitor();

        boolean isChanged = visitor.rewrite(algebra, allXSourceToStream);

        return isChanged;
    }

    /**
     * Add intermediate streams for the operators using the given streamed variables (intermediate rewrite)
     * 
     * @param algebra
     * @return true in the case the algebra was changed
     * @exception XQueryException
     */
    private static boolean rewriteAddIntermediateStreaming(Algebra algebra, Set allVariablesToStream)
            throws XQueryException {
        assert algebra != null;
        assert allVariablesToStream != null;
        assert !allVariablesToStream.isEmpty();

        // Created per call like the initial visitor, since the variable-to-source-info mapping it
        // fills during the walk must start empty.
        RewriteAddIntermediateStreamingVisitor visitor = new RewriteAddIntermediateStreamingVisitor();

        boolean isChanged = visitor.rewrite(algebra, allVariablesToStream);

        return isChanged;
    }

    /**
     * Create a new stream SourceId with associated streamInfo and intermediate status
     */
    private static SourceId getSourceId(String id, int type, String projectionId, String name,
        boolean isIntermediate) {
        assert id != null;
        // The stream type must be one of the seven values the selection code passes; the number
        // itself is stored unchanged in the StreamInfo.
        assert type == 1 || type == 3 || type == 2 || type == 4 || type == 5 || type == 6 || type == 7;
        assert projectionId != null;

        // The same second argument 3 is used for the dummy SourceId of the selection visitor, so
        // probe and real ids are built alike.
        SourceId sourceId = new SourceId(id, 3);
        StreamInfo streamInfo = new StreamInfo(type, projectionId, name);
        // The intermediate flag is what link checks on the next node, so intermediate streams must
        // be created with true and sources selected by the initial form with false.
        streamInfo.setIntermediate(isIntermediate);

        sourceId.setStreamInfo(streamInfo);
        return sourceId;
    }

    /**
     * Create a new call back stream SourceId with associated streamInfo and arity
     */
    private static SourceId getSourceId(String id, int type, String projectionId, String name, int arity) {
        assert id != null;
        // Only the EJF and ElleFenHttp selections carry an arity, taken as the argument count of the
        // call.
        assert type == 3 || type == 7;
        assert projectionId != null;
        assert name != null;

        // Delegates with isIntermediate false and then sets the arity; for example a call with two
        // arguments yields a StreamInfo with arity 2.
        SourceId sourceId = getSourceId(id, type, projectionId, name, false);
        sourceId.getStreamInfo().setArity(arity);
        return sourceId;
    }

    /**
     * Get all XSource operators that should be added to the streams
     * 
     * @param algebra
     * @return a map containing the XSource operator as key and the new SourceId as value
     * @exception XQueryException
     */
    private static Map getAllXSourceToStream(Algebra algebra) throws XQueryException {
        assert algebra != null;

        AlgebraGetAllXSourceToStreamVisitor visitor = new AlgebraGetAllXSourceToStreamVisitor();

        // The returned map may be empty, which the caller treats as "no streaming possible" for
        // this algebra.
        Map allXSourceToStream = visitor.getAllXSourceToStream(algebra);
        return allXSourceToStream;
    }

    /**
     * Get all variables that should be added to the streams
     * 
     * @param algebra
     * @return a set containing all variables to be added to the streams
     * @exception XQueryException
     */
    private static Set getAllVariablesToStream(Algebra algebra) throws XQueryException {
        assert algebra != null;

        AlgebraGetAllVariablesToStreamVisitor visitor = new AlgebraGetAllVariablesToStreamVisitor();

        // The result holds variable local names as strings, the same keys used by the intermediate
        // visitor's mapping.
        return visitor.getAllVariablesToStream(algebra);
    }

    /**
     * Get all source info's from the XSource operators present
     * 
     * @param allXSourceToStream
     * @return an arraylist containing all source info's
     */
    private static ArrayList getAllSourceInfoToRemove(Map allXSourceToStream) {
        assert allXSourceToStream != null;
        assert !allXSourceToStream.isEmpty();

        ArrayList allSourceInfoToRemove = new ArrayList();

        // HashMap key order is unspecified, so the order of the returned list carries no meaning.
        Iterator it = allXSourceToStream.keySet().iterator();

        while (it.hasNext()) {
            XSource operator = (XSource) it.next();
            SourceInfo sourceInfo = operator.getSourceInfo();
            // Every XSource chosen for streaming is asserted to carry source info; a null would
            // otherwise be added to the list passed to the reset step.
            assert sourceInfo != null;

            allSourceInfoToRemove.add(sourceInfo);
        }

        return allSourceInfoToRemove;
    }

    /**
     * Check if the operator is an aggregate function with collation
     * 
     * @param operator
     * @return true if the operator is an aggregate function with collation
     */
    private static boolean isAggregateFunctionWithCollation(XEvaluate operator) {
        assert operator != null;

        boolean isAggregateFunctionWithCollation = false;

        // Only the expression of the XEvaluate is examined; its external variables play no part
        // here.
        Expression expression = operator.getExpression();

        if (ExprUtil.isAggregateFunction(expression)) {
            FunctionCall functionCall = (FunctionCall) expression;
            // An aggregate function call counts as "with collation" exactly when it has two
            // arguments; with one argument the result stays false.
            isAggregateFunctionWithCollation = (functionCall.nrOfArguments() == 2);
        }

        return isAggregateFunctionWithCollation;
    }

    /**
     * Get the first argument of a function call
     * 
     * @param functionCall
     * @return local name of the first argument, null if the expression kind is not VarName
     */
    private static String getFirstArgument(FunctionCall functionCall) {
        assert functionCall != null;
        assert functionCall.nrOfArguments() > 0;
        assert functionCall.getArguments().get(0) != null;

        // Only the first argument is inspected; any other argument is ignored.
        Expression expression = functionCall.getArguments().get(0);

        // 71: variable reference
        if (expression.getExpressionKind() == Expression.VAR_NAME) {
            VarName varName = (VarName) expression;
            return varName.getName().getLocalPart();
        }

        // A first argument that is not a plain variable reference, such as a path or a literal,
        // yields null, which the callers treat as "no variable to stream".
        return null;
    }

    /**
     * Pre-order visitor of the initial form that replaces the SourceId of each XSource found in
     * the map; other operators are handled by the inherited traversal.
     */
    private static class RewriteAddInitialStreamingVisitor extends AlgebraPreOrderVisitor {
        private Algebra algebra;

        private XOperator root;

        private Map allXSourceToStream;
        private boolean isChanged;

        /**
         * @param algebra contains the algebra to be rewritten
         * @param allXSourceToStream contains all XSource operator/sourceId combinations to be rewritten
         * @return true in the case the algebra was changed
         * @exception XQueryException
         */
        private boolean rewrite(Algebra algebra, Map allXSourceToStream) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert allXSourceToStream != null;
            assert !allXSourceToStream.isEmpty();

            this.algebra = algebra;
            root = this.algebra.getRoot();
            this.allXSourceToStream = allXSourceToStream;

            // The inherited stopAtLabeledSubtree flag is cleared before the walk, as the XSource
            // keys can lie anywhere in the tree.
            stopAtLabeledSubtree = false;
            isChanged = false;

            root.accept(this);

            // The map came from a walk of the same algebra, so at least one XSource must have been
            // rewritten.
            assert isChanged;
            return isChanged;
        }

        /* Methods specific to this Visitor */
        /* ------------------------------------------------------------------ */

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert operator.getSourceInfo() != null;

            // Lookup is by the operator object used as key during selection; an XSource that was
            // not selected keeps its source id.
            if (allXSourceToStream.keySet().contains(operator)) {
                SourceId sourceId = (SourceId) allXSourceToStream.get(operator);

                assert sourceId != null;
                assert sourceId.isStream();

                operator.setSourceId(sourceId);
                isChanged = true;

                // The id was probed earlier with the dummy SourceId; this rechecks the same
                // expression against the real stream id.
                assert SourceId.isExpressionSupportedBySource(sourceId, operator.getExpression(), algebra);
            }
        }

        /* ------------------------------------------------------------------ */
    }

    /**
     * Substitute visitor of the intermediate form; in pre-order it records the stream source info
     * of each variable at its binding XProject and, at each later usage of a chosen variable,
     * installs a new intermediate SourceInfo linked after it.
     */
    private static class RewriteAddIntermediateStreamingVisitor extends AlgebraPreOrderSubstituteVisitor {
        private Algebra algebra;

        private XOperator root;

        /**
         * Filled by visit(XProject) and read at usages; pre-order visiting is what puts a binding
         * before its usages.
         */
        private Map variableToSourceInfoMapping;
        private boolean isChanged;

        private Set allVariablesToStream;

        /**
         * @param algebra contains the algebra to be rewritten
         * @param allVariablesToStream contains all variables to be streamed
         * @return true in the case the algebra was changed
         * @exception XQueryException
         */
        private boolean rewrite(Algebra algebra, Set allVariablesToStream) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert allVariablesToStream != null;
            assert !allVariablesToStream.isEmpty();

            this.algebra = algebra;
            root = this.algebra.getRoot();

            // A new mapping per call, so bindings from an earlier walk cannot leak into this one.
            variableToSourceInfoMapping = new HashMap();
            isChanged = false;
            this.allVariablesToStream = allVariablesToStream;

            root.accept(this);

            // Unlike the initial visitor no assertion is made here; the caller asserts the result
            // instead.
            return isChanged;
        }

        /* Methods specific to this Visitor */
        /* ------------------------------------------------------------------ */

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            // The variable is chosen exactly as in the analysis visitor, so the same usages are
            // matched in both walks.
            Set allExternalVariables = operator.getAllExternalVariables();

            if (allExternalVariables.size() == 1 || isAggregateFunctionWithCollation(operator)) {
                // With one external variable that variable is taken; otherwise the first argument
                // of the two-argument aggregate call, which may be null and is then not contained
                // in the set.
                String variable = (allExternalVariables.size() == 1) ? (String) allExternalVariables.iterator()
                    .next() : getFirstArgument((FunctionCall) operator.getExpression());

                // Membership means the analysis counted a stream for every usage of this variable,
                // so no further checks on the usage are repeated here.
                if (allVariablesToStream.contains(variable)) {
                    SourceInfo sourceInfo = (SourceInfo) variableToSourceInfoMapping.get(variable);

                    assert sourceInfo.getSourceId().getStreamInfo() != null;
                    // A separate intermediate SourceInfo is created for each usage, so three
                    // usages of one variable produce three nodes linked after the same stream.
                    SourceInfo newSourceInfo = getSourceInfo(sourceInfo, variable);
                    assert newSourceInfo.getSourceId().getStreamInfo() != null;

                    link(sourceInfo.getSourceId().getStreamInfo(), newSourceInfo.getSourceId().getStreamInfo());

                    // The new source info is set through AlgebraSetSourceInfo rather than directly
                    // on the operator.
                    AlgebraSetSourceInfo.setSourceInfo(algebra, operator, newSourceInfo);

                    isChanged = true;
                }
            }
        }

        @Override
        public void visit(XProject operator) throws XQueryException {
            SourceInfo sourceInfo = operator.getSourceInfo();

            // A stream binding records each declared variable with the shared source info; this
            // branch does not call super.visit.
            if (sourceInfo != null && sourceInfo.getSourceId().isStream()) {
                Iterator it = operator.getAllDeclaredVariables().iterator();

                while (it.hasNext()) {
                    String variable = (String) it.next();
                    variableToSourceInfoMapping.put(variable, sourceInfo);
                }
            } else if (sourceInfo == null) {
                super.visit(operator);
            }
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            String sourceVariable = operator.getSourceVariable();

            // XUngroup usages need no variable extraction: the source variable is used directly
            // and handled like an XEvaluate usage.
            if (allVariablesToStream.contains(sourceVariable)) {
                SourceInfo sourceInfo = (SourceInfo) variableToSourceInfoMapping.get(sourceVariable);

                assert sourceInfo.getSourceId().getStreamInfo() != null;
                SourceInfo newSourceInfo = getSourceInfo(sourceInfo, sourceVariable);
                assert newSourceInfo.getSourceId().getStreamInfo() != null;

                link(sourceInfo.getSourceId().getStreamInfo(), newSourceInfo.getSourceId().getStreamInfo());

                AlgebraSetSourceInfo.setSourceInfo(algebra, operator, newSourceInfo);

                isChanged = true;
            }
        }

        /**
         * Get new sourceInfo for an intermediate stream
         * 
         * @param sourceInfo
         * @param variable
         * @return copy of the sourceInfo with a new SourceId that is on an intermediate stream
         */
        private SourceInfo getSourceInfo(SourceInfo sourceInfo, String variable) {
            assert sourceInfo != null;
            assert sourceInfo.getSourceId() != null;
            assert sourceInfo.getSourceId().isStream();
            assert sourceInfo.getSourceId().getStreamInfo() != null;
            assert sourceInfo.getSourceId().getStreamInfo().getProjectionId() != null;
            assert variable != null;

            // The id and projection id are copied from the variable's stream, so the intermediate
            // stream shares the source id string and projection of the stream it is linked to.
            String id = sourceInfo.getSourceId().getSourceId();
            String projectionId = sourceInfo.getSourceId().getStreamInfo().getProjectionId();

            // Stream type 2 with the variable as name and the intermediate flag set; for a
            // variable x bound to a stream with id s1, the result is a new SourceId for s1 named
            // x.
            SourceId newSourceId = getSourceId(id, 2, projectionId, variable, true);
            return new SourceInfo(newSourceId);
        }

        /**
         * Link the streamInfo nodes
         * 
         * @param previous
         * @param next
         */
        private void link(StreamInfo previous, StreamInfo next) {
            assert previous != null;
            assert next != null;
            assert previous != next;
            assert next.isIntermediate();

            // Links in both directions: one stream may gain several next nodes, one per usage,
            // while each intermediate node has a single previous node.
            previous.addNext(next);
            next.setPrevious(previous);
        }

        /* ------------------------------------------------------------------ */
    }

    /**
     * Pre-order visitor of the initial form that chooses which file-based XSource operators become
     * streams, keeping in quantifier how many times the subtree being visited is evaluated.
     */
    private static class AlgebraGetAllXSourceToStreamVisitor extends AlgebraPreOrderVisitor {
        private Algebra algebra;

        private XOperator root;
        private VarNameGenerator streamNameGenerator;
        /**
         * Cardinality of the current evaluation context; join, if, sequence and transform visits
         * save and set it, and isReferencedAtMostOnce reads it.
         */
        private int quantifier;

        private AlgebraPrepareContext algebraPrepareContext;
        private XDeclare xdeclare;
        private Set allExternalVariablesUsedOnce;
        private boolean isAlgebraCalledOnce;
        /**
         * Placeholder stream id used only to ask whether an expression is supported by a stream
         * source before a real id is generated.
         */
        private SourceId dummy;

        /**
         * Copied from the statistics: doc and collection calls made with a variable argument, all
         * doc calls, and collection calls with a default directory.
         */
        private int nrOfDocCallsByVar;
        private int nrOfDirCallsByVar;
        private int nrOfDocCalls;
        private int nrOfDefDirCalls;

        /**
         * When false, collection sources skip the at-most-once reference check.
         */
        private boolean isStableFileCollection;

        private Map allXSourceToStream;
        private Set allVariablesXuf;

        private Map docToCounterMapping;
        private Map dirToCounterMapping;

        private AlgebraGetAllXSourceToStreamVisitor() {
            // Built with the same second argument as the ids from getSourceId, so the support
            // probe sees the same kind of source.
            dummy = new SourceId("dummy", 3);
        }

        /**
         * @param algebra contains the algebra in which XSource operators are sought for new streams
         * @return a map containing all XSource operators to be added to a stream with the corresponding SourceId
         * @exception XQueryException
         */
        private Map getAllXSourceToStream(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;

            this.algebra = algebra;
            root = this.algebra.getRoot();
            algebraPrepareContext = this.algebra.getAlgebraPrepareContext();
            streamNameGenerator = ((PrepareContextImpl) algebraPrepareContext).getStreamNameGenerator();
            assert streamNameGenerator != null;
            // The root is taken as evaluated exactly once; join visits later narrow or widen this
            // value.
            quantifier = Quantifier.ONE;
            xdeclare = null;

            allExternalVariablesUsedOnce = ((PrepareContextImpl) algebraPrepareContext)
                .getAllExternalVariablesUsedOnce();
            assert allExternalVariablesUsedOnce != null;

            // Combined with quantifier ONE in isReferencedAtMostOnce; when the algebra is called
            // more than once, only ZERO_OR_ONE passes that check.
            isAlgebraCalledOnce = this.algebra.isCalledOnce();

            Statistics statistics = ((PrepareContextImpl) algebraPrepareContext).getStatistics();
            assert statistics != null;
            nrOfDocCallsByVar = statistics.nrOfDocByVar;
            nrOfDirCallsByVar = statistics.nrOfDirByVar;
            nrOfDocCalls = statistics.nrOfDoc;
            nrOfDefDirCalls = statistics.nrOfDefDir;
            // These maps give the number of calls per document or directory name, read through
            // Counter.getCounter.
            docToCounterMapping = statistics.docToCounterMapping;
            dirToCounterMapping = statistics.dirToCounterMapping;

            isStableFileCollection = ((PrepareContextImpl) algebraPrepareContext).isStableFileCollection();

            allXSourceToStream = new HashMap();
            // May be null, which the XSource visit checks before using it.
            allVariablesXuf = this.algebra.getAllVariablesXuf();

            root.accept(this);

            return allXSourceToStream;
        }

        /* Methods specific to this Visitor */
        /* ------------------------------------------------------------------ */

        @Override
        public void visit(XDeclare operator) throws XQueryException {
            // Only one XDeclare is expected in the walk; the operator is recorded and super.visit
            // is not called.
            assert xdeclare == null;
            xdeclare = operator;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            // Both branches are visited with the quantifier that held at the XIf, so a value set
            // inside the then branch does not affect the else branch.
            int quantifier = this.quantifier;

            XOperator thenChild = operator.getThenChild();
            thenChild.accept(this);

            this.quantifier = quantifier;

            XOperator elseChild = operator.getElseChild();
            elseChild.accept(this);

            this.quantifier = quantifier;
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            // Each child of a sequence is visited with the incoming quantifier, restored after
            // every child.
            visitXMultiAryOperator(operator);
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert operator.getSourceInfo() != null;

            SourceId sourceId = operator.getSourceId();
            // Only file sources qualify, and only when no capability of the target variable needs
            // the ancestor hierarchy.
            if (sourceId.isFile() && isCapabilitiesSupportedByStream(operator)) {

                Expression expression = operator.getExpression();
                assert (expression.getExpressionKind() != Expression.FLWOR_EXPR);

                String targetVariable = operator.getTargetVariable();

                // Target variables in allVariablesXuf are never switched to streams.
                if (allVariablesXuf != null && allVariablesXuf.contains(targetVariable)) {
                    return;
                }

                // EJF and ElleFenHttp calls are selected whenever supported, with no reference or
                // call count check. The two branches differ only in the stream type passed, 3
                // versus 7.
                if (ExprUtil.isEJFNodeType(expression)) {
                    // The support probe uses the dummy id; only when it passes is a stream name
                    // drawn from the generator, so failed probes consume no names.
                    if (SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                        FunctionCall functionCall = getFunctionCall(expression);

                        String projectionId = getProjectionId(functionCall);
                        String name = functionCall.getName().getLocalPart();

                        // The local name of the function is kept as the stream name, and the
                        // argument count becomes the arity.
                        SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(), 3,
                            projectionId, name, functionCall.nrOfArguments());
                        allXSourceToStream.put(operator, newSourceId);
                    }
                } else if (ExprUtil.isElleFenHttp(expression)) {
                    if (SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                        FunctionCall functionCall = getFunctionCall(expression);

                        String projectionId = getProjectionId(functionCall);
                        String name = functionCall.getName().getLocalPart();

                        SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                            7, projectionId, name, functionCall.nrOfArguments());
                        allXSourceToStream.put(operator, newSourceId);
                    }
                } else if (ExprUtil.isFileCollection(expression)) {
                    // No collection is called with a variable argument; under a stable file
                    // collection the source must also be referenced at most once.
                    if (nrOfDirCallsByVar == 0
                        && (isStableFileCollection == false || isReferencedAtMostOnce())) {
                        String name = ExprGetDirName.getDirName(expression);

                        // A call without a directory name is counted against the default
                        // directory; for example collection("a") used twice gives a count of 2 and
                        // no stream.
                        int nrOfCalls = (name != null) ? Counter.getCounter(dirToCounterMapping, name)
                            : nrOfDefDirCalls;

                        // A stream is created only for a directory used by exactly one call, so no
                        // second reader of the same collection exists.
                        if (nrOfCalls == 1
                            && SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                            FunctionCall functionCall = getFunctionCall(expression);

                            String projectionId = getProjectionId(functionCall);

                            // Stream type 4 carries the directory name, which may be null for the
                            // default directory.
                            SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                                4, projectionId, name, false);

                            allXSourceToStream.put(operator, newSourceId);
                        }
                    } else if (nrOfDirCallsByVar == 1
                        && algebra.getNrOfUpdate() == 0
                        && (isStableFileCollection == false || isReferencedAtMostOnce())) {
                        // Exactly one collection call uses a variable argument and the algebra has
                        // no updates; if this call is that one, it gets a stream named after the
                        // variable.
                        if (ExprUtil.isFileCollectionWithVarNameArgument(expression)) {
                            String name = ExprGetDirName.getVarName(expression);

                            if (SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                                FunctionCall functionCall = getFunctionCall(expression);

                                String projectionId = getProjectionId(functionCall);

                                // Type 6 is used for the variable-argument collection, type 4 for
                                // named or default directories.
                                SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                                    6, projectionId, name, false);

                                allXSourceToStream.put(operator, newSourceId);
                            }
                        } else {
                            // Any other collection call in this case falls back to the same
                            // single-call rule as when no variable argument exists.
                            String name = ExprGetDirName.getDirName(expression);

                            int nrOfCalls = (name != null) ? Counter.getCounter(dirToCounterMapping, name)
                                : nrOfDefDirCalls;

                            if (nrOfCalls == 1
                                && SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                                FunctionCall functionCall = getFunctionCall(expression);

                                String projectionId = getProjectionId(functionCall);

                                SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                                    4, projectionId, name, false);

                                allXSourceToStream.put(operator, newSourceId);
                            }
                        }
                    }
                } else if (isReferencedAtMostOnce()) {
                    // Doc and external-variable sources are considered only when this XSource is
                    // referenced at most once.
                    if (ExprUtil.isFnDoc(expression)) {
                        // With no doc call taking a variable argument, the document name decides:
                        // only a name called exactly once is streamed, as type 1.
                        if (nrOfDocCallsByVar == 0) {
                            String name = ExprGetDocName.getDocName(expression);

                            int nrOfCalls = Counter.getCounter(docToCounterMapping, name);

                            if (nrOfCalls == 1
                                && SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                                FunctionCall functionCall = getFunctionCall(expression);

                                String projectionId = getProjectionId(functionCall);

                                SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                                    1, projectionId, name, false);

                                allXSourceToStream.put(operator, newSourceId);
                            }
                        } else if (nrOfDocCallsByVar == 1 && nrOfDocCalls == 1 && algebra.getNrOfUpdate() == 0) {
                            String name = ExprGetDocName.getVarName(expression);

                            if (SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {
                                FunctionCall functionCall = getFunctionCall(expression);

                                String projectionId = getProjectionId(functionCall);

                                SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                                    5, projectionId, name, false);

                                allXSourceToStream.put(operator, newSourceId);
                            }
                        }

                    } else {
                        // Any remaining file XSource is expected to read an external variable of
                        // node type, as the assertions state.
                        VarName varName = ExprUtil.getVarName(expression);
                        assert varName != null;
                        assert ExprUtil.isExtVarNodeType(varName);

                        String name = varName.getName().getLocalPart();

                        // Only external variables that are used once qualify; the projection id
                        // then comes from the variable's declaration rather than a function call.
                        if (allExternalVariablesUsedOnce.contains(name)) {
                            if (SourceId.isExpressionSupportedBySource(dummy, expression, algebra)) {

                                String projectionId = getProjectionId(varName);

                                SourceId newSourceId = getSourceId(streamNameGenerator.newVarName(),
                                    2, projectionId, name, false);

                                allXSourceToStream.put(operator, newSourceId);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void visit(XTransform operator) throws XQueryException {
            assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) || !stopAtLabeledSubtree;

            // The three children of a transform are each visited with the quantifier that held on
            // entry, restored after each one.
            int quantifier = this.quantifier;

            XOperator variablesChild = operator.getVariablesChild();
            variablesChild.accept(this);

            this.quantifier = quantifier;

            XOperator modifyChild = operator.getModifyChild();
            modifyChild.accept(this);

            this.quantifier = quantifier;

            XOperator returnChild = operator.getReturnChild();
            returnChild.accept(this);

            this.quantifier = quantifier;
        }

        /* ------------------------------------------------------------------ */
        /* help methods */

        /**
         * Check if the current operator is referenced at most once
         * 
         * @return true if the current operator is referenced at most once
         */
        private boolean isReferencedAtMostOnce() {
            // For example quantifier ONE in an algebra called once passes, ONE in an algebra
            // called more than once fails, and ZERO_OR_ONE passes in either case.
            return ((isAlgebraCalledOnce && quantifier == Quantifier.ONE) || quantifier == Quantifier.ZERO_OR_ONE);
        }

        /**
         * Algorithm to visit XJoin and XDJoin operators
         * 
         * @param operator
         * @exception XQueryException
         */
        private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
            int quantifier = this.quantifier;

            // The left child is visited in the incoming context, and the right child once per left
            // item, so its context is the product of the two quantifiers.
            operator.getLeftChild().accept(this);
            this.quantifier = Quantifier.product(quantifier, operator.getLeftChild().getQuantifier());

            operator.getRightChild().accept(this);
            // Afterwards the context becomes the join's own quantifier instead of the value saved
            // on entry.
            this.quantifier = operator.getQuantifier();
        }

        /**
         * Algorithm to visit XSequence operators
         * 
         * @param operator
         * @exception XQueryException
         */
        private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException {
            // The size is read once before the loop; each child is visited with the quantifier in
            // force before it and restored afterwards.
            int size = operator.size();

            for (int i = 0; i < size; i++) {
                int quantifier = this.quantifier;

                XOperator child = operator.getChild(i);
                child.accept(this);

                this.quantifier = quantifier;
            }
        }

        /**
         * Check compatibility between XSource source capabilities and Stream
         * 
         * @param operator
         * @return true if capabilities are OK
         */
        private boolean isCapabilitiesSupportedByStream(XSource operator) {
            String targetVariable = getTargetVariable(operator);
            Map capabilities = operator.getCapabilities();

            // A missing capabilities map, or no entry for the target variable, counts as
            // supported; only an entry that needs the ancestor hierarchy rejects the source.
            if (capabilities != null) {
                XSource.SourceCapabilities sourceCapabilities = (XSource.SourceCapabilities) capabilities
                    .get(targetVariable);

                if (sourceCapabilities != null) {
                    if (sourceCapabilities.needAncestorHierarchy()) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Get the variable to which the XSource binds
         * 
         * @param operator
         * @return targetVariable as string
         */
        private String getTargetVariable(XSource operator) {
            assert operator != null;
            assert operator.getAllDeclaredVariables().size() == 1;

            // For a FLWOR expression the single declared variable is used, as the operator's
            // target variable is not used in that case.
            if (operator.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
                return (String) operator.getAllDeclaredVariables().iterator().next();
            } else {
                return operator.getTargetVariable();
            }
        }

        /**
         * Get the corresponding FunctionCall from doc, collection, ejf and ddtekhttp
         * 
         * @param expression
         * @return functionCall
         */
        private FunctionCall getFunctionCall(Expression expression) {
            assert expression != null;
            assert expression.getExpressionKind() == Expression.FUNCTION_CALL
                || expression.getExpressionKind() == Expression.PATH_EXPR;

            // 32: function call, 53: path expression starting with a function call
            if (expression.getExpressionKind() == Expression.FUNCTION_CALL) {
                FunctionCall functionCall = (FunctionCall) expression;
                return functionCall;
            } else {
                // A path expression is accepted only when its first step is the function call; the
                // remaining steps are ignored.
                PathExpr pathExpr = (PathExpr) expression;
                assert (pathExpr.getSteps().get(0).getExpressionKind() == Expression.FUNCTION_CALL);

                FunctionCall functionCall = (FunctionCall) pathExpr.getSteps().get(0);
                return functionCall;
            }
        }

        /**
         * Get the projectionId based on the functionCall
         * 
         * @param expression
         * @return projectionId
         */
        private String getProjectionId(FunctionCall expression) {
            assert expression != null;
            assert ExprUtil.isFnDoc(expression) || ExprUtil.isEJFNodeType(expression)
                || ExprUtil.isFileCollection(expression) || ExprUtil.isElleFenHttp(expression);

            // The projection id is derived from the call itself, so doc, collection, EJF and
            // ElleFenHttp calls all share this path.
            return ProjectionFactory.identifierFor(expression);
        }

        /**
         * Get the projectionId based on the variableRef
         * 
         * @param expression
         * @return projectionId
         */
        private String getProjectionId(VarName expression) {
            assert expression != null;

            // External variables are resolved through the static context, and the projection id is
            // derived from the declaration.
            VarDecl varDecl = algebraPrepareContext.getStaticContext().getVariable(expression.getName());
            assert varDecl != null;

            return ProjectionFactory.identifierFor(varDecl);
        }
        /* ------------------------------------------------------------------ */
    }

    /**
     * Pre-order visitor of the intermediate form that counts, for each variable bound by a stream
     * XProject, the usages that can be streamed, keeping a loop count to reject usages nested
     * inside further iterations.
     */
    private static class AlgebraGetAllVariablesToStreamVisitor extends AlgebraPreOrderVisitor {
        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;

        private XOperator root;

        /**
         * Computed once from the root before the walk; it must contain every stream-bound variable
         * that is checked.
         */
        private Map variableToXQTypeMapping;

        private Map variableToSourceInfoMapping;
        /**
         * Number of iterating XProject and XRename operators passed on the way to the current
         * operator; XReturn restores it after its children.
         */
        private int loopCount;

        /**
         * Total usages per variable from the algebra, compared with the stream counts once the
         * walk is done.
         */
        private Map variableToUsageCounterMapping;
        private Map variableToNrOfStreamsMapping;
        /**
         * The loop count at each variable's binding, compared with the loop count at each usage.
         */
        private Map variableToLoopCountMapping;

        private Set allVariablesToStream;
        /**
         * May be null, meaning no variable is excluded.
         */
        private Set allVariablesNotAllowedToStream;

        /**
         * @param algebra contains the algebra in which variables are sought for new streams
         * @return set containing all variables to stream
         * @exception XQueryException
         */
        private Set getAllVariablesToStream(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;

            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.algebra = algebra;
            root = this.algebra.getRoot();
            variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root,
                algebraPrepareContext);

            variableToSourceInfoMapping = new HashMap();
            loopCount = 0;

            variableToUsageCounterMapping = this.algebra.getVariableToCounterMapping();
            variableToNrOfStreamsMapping = new HashMap();

            allVariablesToStream = new HashSet();
            allVariablesNotAllowedToStream = this.algebra.getAllVariablesNotAllowedToStream();
            variableToLoopCountMapping = new HashMap();

            root.accept(this);

            // When no usage was counted, the set stays empty and the caller makes no change.
            if (!variableToNrOfStreamsMapping.isEmpty()) {
                getAllVariablesToStream();
            }

            return allVariablesToStream;
        }

        /* Methods specific to this Visitor */
        /* ------------------------------------------------------------------ */

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            tryToAddStreaming(operator);
        }

        @Override
        public void visit(XProject operator) throws XQueryException {
            SourceInfo sourceInfo = operator.getSourceInfo();

            if (sourceInfo != null) {
                // quantifiers 2 and 3 bind more than one item
                if (operator.getQuantifier() == Quantifier.ONE_OR_MORE
                    || operator.getQuantifier() == Quantifier.ZERO_OR_MORE) {
                    // An iterating binding raises the loop count before its own variables are
                    // recorded, so a variable bound by a for-like XProject is stored with the
                    // raised value.
                    loopCount++;
                }

                // Only stream bindings are recorded; non-stream XProject operators with source
                // info still count toward the loop count.
                if (sourceInfo.getSourceId().isStream()) {
                    Iterator it = operator.getAllDeclaredVariables().iterator();

                    while (it.hasNext()) {
                        String variable = (String) it.next();
                        variableToSourceInfoMapping.put(variable, sourceInfo);
                        variableToLoopCountMapping.put(variable, new Integer(loopCount));
                    }
                }
            } else {
                // An XProject without source info is passed to the inherited handling; one with
                // source info is not.
                super.visit(operator);
            }
        }

        @Override
        public void visit(XLet operator) throws XQueryException {
            // Copying lets are skipped entirely, so usages below them are never counted and such
            // variables cannot reach the full usage count.
            if (!operator.isCopy()) {
                super.visit(operator);
            }
        }

        @Override
        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);

            // The rename is visited first and the loop count raised afterwards, so only operators
            // visited later see the higher count.
            loopCount++;
        }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            // Saving and restoring makes any loop count raised under a return apply only to
            // operators below it.
            int loopCount = this.loopCount;

            super.visit(operator);

            this.loopCount = loopCount;
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            tryToAddStreaming(operator);
        }

        /* ------------------------------------------------------------------ */
        /* Help methods to make allVariablesToStream */

        /**
         * Count a next stream for the variable used in the XEvaluate, if it can be streamed
         * 
         * @param operator
         * @exception XQueryException
         */
        private void tryToAddStreaming(XEvaluate operator) throws XQueryException {
            assert operator != null;

            Expression expression = operator.getExpression();

            // expressions with a mediator evaluate pragma are not streamed
            if (expression.hasMediatorEvaluatePragma()) {
                return;
            }

            // The usage must have exactly one external variable, or be a two-argument aggregate
            // whose first argument names the variable.
            if (operator.getAllExternalVariables().size() == 1 || isAggregateFunctionWithCollation(operator)) {

                String variable = (operator.getAllExternalVariables().size() == 1) ? (String) operator
                    .getAllExternalVariables().iterator().next()
                    : getFirstArgument((FunctionCall) operator.getExpression());

                // Atomic variables are accepted only when the expression is an aggregate function,
                // whichever way the variable was found.
                if (variable != null && isAddStreamingAllowed(variable, ExprUtil.isAggregateFunction(expression))) {

                    SourceInfo sourceInfo = (SourceInfo) variableToSourceInfoMapping.get(variable);

                    // The usage must be supported by the variable's own stream source id, not the
                    // dummy id used in the initial form.
                    if (SourceId.isExpressionSupportedBySource(sourceInfo.getSourceId(), expression,
                        this.algebra)) {
                        addNextStreamForVariable(variable);
                    }
                }
            }
        }

        /**
         * Count a next stream for the sourceVariable of the XUngroup, if it can be streamed
         * 
         * @param operator
         * @exception XQueryException
         */
        private void tryToAddStreaming(XUngroup operator) throws XQueryException {
            assert operator != null;

            String sourceVariable = operator.getSourceVariable();

            // XUngroup usages pass false, so only node-typed source variables can be streamed
            // through them.
            if (isAddStreamingAllowed(sourceVariable, false)) {
                addNextStreamForVariable(sourceVariable);
            }
        }

        /**
         * @param variable
         * @param isFirstArgumentAggregateFunction
         * @return true if stream is possible for the given variable
         */
        private boolean isAddStreamingAllowed(String variable, boolean isFirstArgumentAggregateFunction) {
            assert variable != null;

            // The variable must not be excluded and must be bound by a stream XProject already
            // visited, which pre-order guarantees for its usages.
            if ((allVariablesNotAllowedToStream == null || !allVariablesNotAllowedToStream.contains(variable))
                && variableToSourceInfoMapping.containsKey(variable)) {
                assert variableToLoopCountMapping.containsKey(variable);
                assert variableToXQTypeMapping.containsKey(variable);

                int loopCount = ((Integer) variableToLoopCountMapping.get(variable)).intValue();
                // For example a variable bound at loop count 1 and used under a further iterating
                // XProject, where the count is 2, is rejected.
                if (loopCount == this.loopCount) {

                    XQType xqtype = (XQType) variableToXQTypeMapping.get(variable);

                    // Node-typed variables are allowed for any usage kind; atomic ones only for
                    // aggregates; any other type is rejected.
                    if (xqtype.isNode()) {
                        return true;
                    } else if (xqtype.isAtomicType()) {
                        if (isFirstArgumentAggregateFunction) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Add the next stream to the nrOfStreamsMapping
         * 
         * @param variable
         */
        private void addNextStreamForVariable(String variable) {
            // Each call adds one to the variable's counter, starting a new entry on its first
            // stream.
            assert variable != null;

            //Keep track of all variables that have next streams
            Counter.increase(variableToNrOfStreamsMapping, variable);
        }

        /**
         * Add all variables whose every usage gets a next stream to allVariablesToStream
         * 
         */
        private void getAllVariablesToStream() {
            assert variableToNrOfStreamsMapping != null;
            assert !variableToNrOfStreamsMapping.isEmpty();

            Iterator it = variableToNrOfStreamsMapping.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                String variable = (String) entry.getKey();
                Counter counter1 = (Counter) entry.getValue();
                // The usage counter comes from the algebra, while counter1 counts only the usages
                // that passed every check above.
                Counter counter2 = (Counter) variableToUsageCounterMapping.get(variable);

                assert counter1.counter > 0;
                assert counter2.counter > 0;
                assert counter1.counter <= counter2.counter;

                // A variable is streamed only when every usage gets a stream; for example 3 of 3
                // usages adds it, while 2 of 3 leaves it unstreamed.
                if (counter1.counter == counter2.counter) {
                    boolean isAdded = allVariablesToStream.add(variable);
                    assert isAdded;
                }
            }
        }
        /* ------------------------------------------------------------------ */
    }
}
