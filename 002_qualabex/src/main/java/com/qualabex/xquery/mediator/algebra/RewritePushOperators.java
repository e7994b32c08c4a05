/*
 * Moves operators of an XQuery algebra tree (dependent joins, joins, selects, sorts and
 * source-bound projects) down into the subtrees where their variables are declared or where a
 * source can take them. rewrite builds one RewritePushContext from the current root, holding the
 * variable-to-source mapping and sets of variables gathered up front. The chosen strategy then
 * runs one or more passes. Each pass resets the context flags, sets its own mix, and runs
 * RewritePushOperatorsVisitor over rpc.root. That visitor hands each candidate operator to a
 * dedicated push visitor, which walks down from a start operator and rebuilds the operator where
 * descent stops. The rebuilt subtree travels upward through the inherited substitute field, and
 * recalculateVariablesFlags tell ancestors to recompute variables and quantifiers.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RewritePushOperators extends RewriteRule {
    /**
     * Algorithm selectors accepted by rewrite, one per case of the private dispatch switch; any
     * other value trips the assertions when they are enabled, or reaches the default branch, which
     * pushes nothing.
     */
    public static final int PUSH_SINGLESOURCE = 1;
    public static final int PUSH_NESTEDLOOP = 2;
    public static final int PUSH_MULTISOURCE = 3;
    public static final int PUSH_INMEMORY = 4;
    public static final int PUSH_XPROJECT = 5;
    public static final int PUSH_NESTEDLOOPSQL = 6;
    public static final int PUSH_SCOPESENSITIVE = 7;
    public static final int PUSH_SQLADAPTEREXTENSIONFUNCTIONS = 8;
    public static final int PUSH_XSELECT = 9;
    public static final int PUSH_XSELECT_FOR_STREAM = 10;

    /**
     * Runs the push strategy chosen by algorithm over the whole algebra and records in the
     * RewriteRule flags whether the tree changed.
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert algorithm == PUSH_SINGLESOURCE ||
               algorithm == PUSH_MULTISOURCE ||
               algorithm == PUSH_NESTEDLOOP ||
               algorithm == PUSH_INMEMORY ||
               algorithm == PUSH_XPROJECT ||
               algorithm == PUSH_NESTEDLOOPSQL ||
               algorithm == PUSH_SCOPESENSITIVE ||
               algorithm == PUSH_SQLADAPTEREXTENSIONFUNCTIONS ||
               algorithm == PUSH_XSELECT ||
               algorithm == PUSH_XSELECT_FOR_STREAM;

        // A single context serves every pass of the strategy, so the mapping and the helper
        // variable sets are computed once, from the root as it is before any push.
        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
        RewritePushContext rpc = new RewritePushContext(algebraPrepareContext, algebra, algorithm);
        isChanged = rewrite(rpc, algorithm);
        // Passes write their substitute into rpc.root, so the root is read back from the context
        // rather than from the algebra.
        algebra.setRoot(rpc.root);
        // Quantifiers and statistics are marked for recomputation only when at least one pass
        // moved something; isStopAtLabeledSubtree is cleared in every case.
        isCalculateQuantifiersNeeded = isChanged;
        isStopAtLabeledSubtree = false;
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * Checks the algebra counters that make a strategy worthwhile and runs it; returns true when
     * any pass of that strategy replaced part of the tree.
     */
    private static boolean rewrite(RewritePushContext rpc,
                                   int algorithm
                                  ) throws XQueryException {
        assert rpc != null;
        assert algorithm == PUSH_SINGLESOURCE ||
               algorithm == PUSH_MULTISOURCE ||
               algorithm == PUSH_NESTEDLOOP ||
               algorithm == PUSH_INMEMORY ||
               algorithm == PUSH_XPROJECT ||
               algorithm == PUSH_NESTEDLOOPSQL ||
               algorithm == PUSH_SCOPESENSITIVE ||
               algorithm == PUSH_SQLADAPTEREXTENSIONFUNCTIONS ||
               algorithm == PUSH_XSELECT ||
               algorithm == PUSH_XSELECT_FOR_STREAM;

        boolean isPushed = false;
        switch (algorithm) {
        case PUSH_SINGLESOURCE:
            // Single-source pushing is skipped when the whole algebra is attributed to the
            // built-in XQuery source.
            if (rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
                isPushed = pushSingleSource(rpc);
            }
            break;

        case PUSH_NESTEDLOOP:
            if (rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY ||
                rpc.algebra.hasMediatorEvaluatePragma()) {
                if (rpc.algebra.getNrOfSelects() > 0) {
                    isPushed = pushNestedLoop(rpc);
                }
            }
            break;

        case PUSH_MULTISOURCE:
            // Multi-source and scope-sensitive pushing run without any counter guard; the
            // multi-source method checks the select and sort counters for its later passes itself.
            isPushed = pushMultiSource(rpc);
            break;

        case PUSH_INMEMORY:
            if (rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY ||
                rpc.algebra.hasMediatorEvaluatePragma()) {
                if (rpc.algebra.getNrOfSelects() > 0) {
                    isPushed = pushInMemory(rpc);
                }
            }
            break;

        case PUSH_XPROJECT:
            if (rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
                isPushed = pushXProject(rpc);
            }
            break;

        case PUSH_NESTEDLOOPSQL:
            if (rpc.algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
                if (rpc.algebra.getNrOfSelects() > 0) {
                    isPushed = pushNestedLoopForSql(rpc);
                }
            }
            break;

        case PUSH_SCOPESENSITIVE:
            isPushed = pushScopeSensitive(rpc);
            break;

        case PUSH_SQLADAPTEREXTENSIONFUNCTIONS:
            // Runs only when the algebra counts at least one SQL adapter extension, which is also
            // what the called method asserts.
            if (rpc.algebra.getNrOfSqlAdapterExtension() > 0) {
                isPushed = pushSqlAdapterExtensionFunctions(rpc);
            }
            break;

        case PUSH_XSELECT:
            if (rpc.algebra.getNrOfSelects() > 0) {
                isPushed = pushXSelect(rpc);
            }
            break;

        case PUSH_XSELECT_FOR_STREAM:
            // Streaming select pushing needs both a select and a stream source; with either count
            // at zero it returns false at once.
            if (rpc.algebra.getNrOfSelects() > 0 && rpc.algebra.getNrOfStreamSources() > 0) {
                isPushed = pushXSelectForStream(rpc);
            }
            break;

        default:
            // An unknown algorithm fails here when assertions are enabled; otherwise isPushed
            // stays false and the tree is left as it was.
            assert false;
            break;
        }
        return isPushed;
    }

    /**
     * Runs up to four passes in a fixed order: dependent joins, sorts, selects, then plain joins.
     * Every pass is single-source and checked against the source, which push requires of any
     * single-source pass. Each pass starts from the root left by the one before it. Example: with
     * no sorts in the algebra, the sort pass is skipped and xsortIsPushed stays false.
     */
    private static boolean pushSingleSource(RewritePushContext rpc) throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // The first pass needs no reset because the context constructor has already cleared every
        // flag.
        boolean xdjoinIsPushed = false;

        // rewrite XDJoins
        rpc.singleSourceOnly = true;
        rpc.tryToPushXDJoin = true;
        rpc.checkSupportedBySource = true;
        xdjoinIsPushed = rewrite.push(rpc);
        assert rpc.root != null;

        boolean xsortIsPushed = false;
        // The sort and select passes run only when the algebra counts such operators; the
        // dependent-join and join passes always run.
        if (rpc.algebra.getNrOfSorts() > 0) {
            // rewrite XSorts
            rpc.reset();
            rpc.singleSourceOnly = true;
            rpc.tryToPushXSort = true;
            rpc.checkSupportedBySource = true;
            xsortIsPushed = rewrite.push(rpc);
            assert rpc.root != null;
        }

        boolean xselectIsPushed = false;
        if (rpc.algebra.getNrOfSelects() > 0) {
            // rewrite XSelects
            rpc.reset();
            rpc.singleSourceOnly = true;
            rpc.tryToPushXSelect = true;
            rpc.checkSupportedBySource = true;
            xselectIsPushed = rewrite.push(rpc);
            assert rpc.root != null;
        }

        // rewrite XJoins
        rpc.reset();
        // The plain XJoin pass comes last, so it works on the tree after the dependent joins,
        // sorts and selects have been placed.
        rpc.singleSourceOnly = true;
        rpc.tryToPushXJoin = true;
        rpc.checkSupportedBySource = true;
        boolean xjoinIsPushed = rewrite.push(rpc);
        assert rpc.root != null;
        // Reports a change if any of the four passes replaced part of the tree.
        return xdjoinIsPushed || xsortIsPushed || xselectIsPushed || xjoinIsPushed;
    }

    /**
     * Four passes. Dependent joins are pushed first with external variables, which lets a
     * dependent join enter the right child of a join whose two sides both feed it. The same push
     * is then repeated with checkSupportedBySource set. Next, join conditions are pushed as
     * selects, first with the source check on and then without it. None of the passes is
     * single-source.
     */
    private static boolean pushNestedLoop(RewritePushContext rpc) throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        assert rpc.algebra.getNrOfSelects() > 0;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // push XDJoins with external variables
        rpc.reset();
        // tryToPushWithExternalVariables opens the second branch of
        // RewritePushOperatorsVisitor.visit(XDJoin) and the external-variable descent in
        // RewritePushXDJoinVisitor.visitXJoinOperator.
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariables = true;
        boolean isPushed1 = rewrite.push(rpc);
        assert rpc.root != null;

        // push XDJoins supported by the source
        rpc.reset();
        // Same flags as the first pass plus checkSupportedBySource, which the visitors consult in
        // some of their conditions.
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariables = true;
        rpc.checkSupportedBySource = true;
        boolean isPushed2 = rewrite.push(rpc);
        assert rpc.root != null;

        // push join conditions supported by the source
        rpc.reset();
        // tryToPushJoin makes each join with a condition hand that condition to
        // RewritePushXSelectVisitor, which may then descend into a right child that joins both
        // sides.
        rpc.tryToPushJoin = true;
        rpc.tryToPushXSelect = true;
        rpc.checkSupportedBySource = true;
        boolean isPushed3 = rewrite.push(rpc);
        assert rpc.root != null;

        // push join conditions
        rpc.reset();
        // Same as the previous pass, but with the source check off.
        rpc.tryToPushJoin = true;
        rpc.tryToPushXSelect = true;
        boolean isPushed4 = rewrite.push(rpc);
        assert rpc.root != null;
        return isPushed1 || isPushed2 || isPushed3 || isPushed4;
    }

    /**
     * Mirrors pushNestedLoop with the ForSql flags. These send right-subtree descents through
     * gotoRightSubTreeWithExternalVariablesForSql, which refuses file and stream right children,
     * and through gotoRightSubTreeWithJoinForSql, which limits which predicates enter file and
     * stream sources.
     */
    private static boolean pushNestedLoopForSql(RewritePushContext rpc)
                                                throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        assert rpc.algebra.getNrOfSelects() > 0;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // push XDJoins with external variables
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariablesForSql = true;
        boolean isPushed1 = rewrite.push(rpc);
        assert rpc.root != null;

        // push XDJoins supported by the source
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushWithExternalVariablesForSql = true;
        rpc.checkSupportedBySource = true;
        boolean isPushed2 = rewrite.push(rpc);
        assert rpc.root != null;

        // push join conditions supported by the source
        rpc.reset();
        rpc.tryToPushJoinForSql = true;
        rpc.tryToPushXSelect = true;
        rpc.checkSupportedBySource = true;
        boolean isPushed3 = rewrite.push(rpc);
        assert rpc.root != null;

        // push join conditions
        rpc.reset();
        rpc.tryToPushJoinForSql = true;
        rpc.tryToPushXSelect = true;
        boolean isPushed4 = rewrite.push(rpc);
        assert rpc.root != null;
        return isPushed1 || isPushed2 || isPushed3 || isPushed4;
    }

    /**
     * Two passes, dependent joins and then selects, both with checkSupportedBySource set but not
     * singleSourceOnly; returns true if either pass replaced part of the tree.
     */
    private static boolean pushInMemory(RewritePushContext rpc) throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        assert rpc.algebra.getNrOfSelects() > 0;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // rewrite XDJoins
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.checkSupportedBySource = true;
        boolean xdjoinIsPushed = rewrite.push(rpc);
        assert rpc.root != null;

        // push selects
        rpc.reset();
        rpc.tryToPushXSelect = true;
        rpc.checkSupportedBySource = true;
        boolean xselectIsPushed = rewrite.push(rpc);
        assert rpc.root != null;
        return xselectIsPushed || xdjoinIsPushed;
    }

    /**
     * Dependent joins are pushed first with stopAtJoin, which forbids descent through any join
     * that carries a condition, and with in-flower pushing enabled for let operators. Selects and
     * sorts follow without source checks, each only if the algebra counts some.
     */
    private static boolean pushMultiSource(RewritePushContext rpc) throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // rewrite XDJoins
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        // stopAtJoin makes isPushThroughJoinConditionAllowed return false, so the dependent-join
        // visitor joins the pushed subtree above the first join that has a condition.
        rpc.stopAtJoin = true;
        rpc.tryToPushXDJoinInFlower = true;
        boolean xdjoinIsPushed = rewrite.push(rpc);
        assert rpc.root != null;

        boolean xselectIsPushed = false;
        if (rpc.algebra.getNrOfSelects() > 0) {
            // push selects
            rpc.reset();
            rpc.tryToPushXSelect = true;
            xselectIsPushed = rewrite.push(rpc);
            assert rpc.root != null;
        }

        boolean xsortIsPushed = false;
        if (rpc.algebra.getNrOfSorts() > 0) {
            // push sorts
            rpc.reset();
            rpc.tryToPushXSort = true;
            xsortIsPushed = rewrite.push(rpc);
            assert rpc.root != null;
        }
        return xdjoinIsPushed || xselectIsPushed || xsortIsPushed;
    }

    /**
     * One dependent-join pass for right children whose left-most non-join operator is scope
     * sensitive. In that pass gotoLeftSubTree and isPushThroughJoinConditionAllowed both refuse,
     * so descent goes only through right children or through the SQL external-variable path.
     */
    private static boolean pushScopeSensitive(RewritePushContext rpc)
                                              throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // rewrite XDJoins
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushScopeSensitive = true;
        rpc.tryToPushWithExternalVariablesForSql = true;
        rpc.stopAtJoin = true;
        boolean xdjoinIsPushed = rewrite.push(rpc);
        assert rpc.root != null;
        return xdjoinIsPushed;
    }

    /**
     * One pass that moves source-bound XProjects that are right children of joins next to
     * XProjects of a matching source deeper in the left child.
     */
    private static boolean pushXProject(RewritePushContext rpc)
                                        throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // push XProjects
        rpc.reset();
        rpc.tryToPushXProject = true;
        boolean xsourceIsPushed = rewrite.push(rpc);
        assert rpc.root != null;
        return xsourceIsPushed;
    }

    /**
     * One dependent-join pass for right children tied to SQL adapter extension functions, using
     * external variables for the descent.
     */
    private static boolean pushSqlAdapterExtensionFunctions(RewritePushContext rpc)
                                                            throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        assert rpc.algebra.getNrOfSqlAdapterExtension() > 0;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        boolean isOneSqlAdapterConfig = AlgebraUtil.isOneSqlAdapterConfig(rpc.algebraPrepareContext);

        // push NestedLoops
        rpc.reset();
        rpc.tryToPushXDJoin = true;
        rpc.tryToPushSqlAdapterExtensionFunctions = true;
        rpc.tryToPushWithExternalVariables = true;
        // stopAtJoin follows AlgebraUtil.isOneSqlAdapterConfig: when it reports true, the push
        // stops above any join that has a condition.
        rpc.stopAtJoin = isOneSqlAdapterConfig;
        boolean xdjoinIsPushed = rewrite.push(rpc);
        assert rpc.root != null;
        return xdjoinIsPushed;
    }

    /**
     * One pass that pushes every select as deep as its expression variables allow, with no source
     * check.
     */
    private static boolean pushXSelect(RewritePushContext rpc) throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        assert rpc.algebra.getNrOfSelects() > 0;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // push selects
        boolean xselectIsPushed = false;
        rpc.reset();
        rpc.tryToPushXSelect = true;
        xselectIsPushed = rewrite.push(rpc);
        assert rpc.root != null;

        return xselectIsPushed;
    }

    /**
     * One pass that pushes only selects and join conditions reading a variable declared by a
     * stream-sourced XProject found during the same traversal.
     */
    private static boolean pushXSelectForStream(RewritePushContext rpc) throws XQueryException {
        assert rpc != null;
        assert rpc.root != null;
        assert rpc.algebra.getNrOfSelects() > 0;
        assert rpc.algebra.getNrOfStreamSources() > 0;

        RewritePushOperatorsVisitor rewrite = new RewritePushOperatorsVisitor();
        // push selects
        boolean xselectIsPushed = false;
        rpc.reset();
        rpc.tryToPushXSelectForStream = true;
        xselectIsPushed = rewrite.push(rpc);
        assert rpc.root != null;

        return xselectIsPushed;
    }

    /**
     * Turns an XJoin into an XDJoin over the same two children, keeping the condition when there
     * is one.
     */
    private static XDJoin createXDJoin(XJoin operator) throws XQueryException {
        assert operator != null;
        if (operator.getExpression() != null) {
            return new XDJoin(operator.getExpression(), operator.getLeftChild(),
                              operator.getRightChild());
        }
        return new XDJoin(operator.getLeftChild(), operator.getRightChild());
    }

    /**
     * The reverse of createXDJoin: an XJoin over the same children, with the condition kept when
     * present.
     */
    private static XJoin createXJoin(XDJoin operator) throws XQueryException {
        assert operator != null;
        if (operator.getExpression() != null) {
            return new XJoin(operator.getExpression(), operator.getLeftChild(),
                             operator.getRightChild());
        }
        return new XJoin(operator.getLeftChild(), operator.getRightChild());
    }

    /**
     * Converts the join and computes the new operator's variables before its quantifiers, the
     * order used throughout this file for freshly built operators.
     */
    private static XDJoin createXDJoinVarQfyCal(XJoin operator, Algebra algebra)
                                                throws XQueryException {
        assert operator != null;
        assert algebra != null;
        XDJoin xdjoin = createXDJoin(operator);
        xdjoin.calculateVariables();
        xdjoin.calculateQuantifiers(algebra);
        return xdjoin;
    }

    private static XJoin createXJoinVarQfyCal(XDJoin operator, Algebra algebra)
                                              throws XQueryException {
        assert operator != null;
        assert algebra != null;
        XJoin xjoin = createXJoin(operator);
        xjoin.calculateVariables();
        xjoin.calculateQuantifiers(algebra);
        return xjoin;
    }

    /**
     * Collects, from the root down, the variables read by select expressions and join conditions,
     * expanded through the lets and renames that define them.
     */
    private static Set<String> getAllVariablesUsedInSelect(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        XOperator root = algebra.getRoot();
        AlgebraGetAllVariablesUsedInSelectVisitor visitor = new AlgebraGetAllVariablesUsedInSelectVisitor();
        return visitor.getAllVariablesUsedInSelect(root);
    }

    /**
     * Collects the variables read by SQL adapter extension functions, expanded through the lets
     * and renames that define them.
     */
    private static Set<String> getAllVariablesUsedInXFunction(Algebra algebra)
                                                              throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        XOperator root = algebra.getRoot();
        AlgebraGetAllVariablesUsedInXFunctionVisitor visitor = new AlgebraGetAllVariablesUsedInXFunctionVisitor();
        return visitor.getAllVariablesUsedInXFunction(root);
    }

    /**
     * Union of the variables declared in the operator's subtree and those it reads from outside,
     * in a new set, so callers can test whether an expression is fully covered there.
     */
    private static Set<String> getAllDeclaredAndExternalVariables(XOperator operator) {
        assert operator != null;
        Set<String> variables = new HashSet<String>();
        variables.addAll(operator.getAllDeclaredVariables());
        variables.addAll(operator.getAllExternalVariables());
        return variables;
    }

    /**
     * Walks the subtree and reports whether AlgebraUtil.isSqlUpdate holds for any XFunction
     * reached.
     */
    private static boolean hasSqlUpdate(XOperator root, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
        assert root != null;
        assert algebraPrepareContext != null;
        AlgebraHasSqlUpdateVisitor visitor = new AlgebraHasSqlUpdateVisitor();
        return visitor.hasSqlUpdate(root, algebraPrepareContext);
    }

    /**
     * Walks the subtree and reports whether any XSource reached has a stream source id.
     */
    private static boolean hasStreamSource(XOperator root, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
        assert root != null;
        assert algebraPrepareContext != null;
        AlgebraHasStreamSourceVisitor visitor = new AlgebraHasStreamSourceVisitor();
        return visitor.hasStreamSource(root, algebraPrepareContext);
    }

    /**
     * Treats a file source and the built-in XQuery source as matching in either order; any other
     * pair must be equal. Example: (file, built-in) and (built-in, file) give true, and two
     * different SQL ids give false. Neither argument may be SOURCEID_NONE.
     */
    private static boolean isEqualOrFileBuiltin(SourceId sourceId1, SourceId sourceId2) {
        assert sourceId1 != null;
        assert sourceId2 != null;
        assert sourceId1 != SourceId.SOURCEID_NONE;
        assert sourceId2 != SourceId.SOURCEID_NONE;

        boolean isEqual = false;
        // The file/built-in check comes before equals, so a file id pairs with the built-in id
        // even though the two are not equal.
        if (sourceId1.isFile() && sourceId2 == SourceId.SOURCEID_BUILTIN_XQUERY) {
            isEqual = true;
        } else if (sourceId1 == SourceId.SOURCEID_BUILTIN_XQUERY && sourceId2.isFile()) {
            isEqual = true;
        } else {
            isEqual = sourceId1.equals(sourceId2);
        }
        return isEqual;
    }

    /**
     * Shared state for all passes of one rewrite: the pass flags, the current root, and helper
     * sets computed once at construction.
     */
    private static class RewritePushContext {
        /**
         * singleSourceOnly limits a push to operators whose variables come from one common source;
         * push asserts that checkSupportedBySource is also set whenever it is true.
         */
        private boolean singleSourceOnly;
        private boolean tryToPushJoin;
        private boolean tryToPushJoinForSql;
        private boolean tryToPushWithExternalVariables;
        private boolean tryToPushWithExternalVariablesForSql;
        private boolean tryToPushXSelect;
        private boolean tryToPushXSort;
        private boolean tryToPushXDJoin;
        private boolean tryToPushXJoin;
        private boolean tryToPushXProject;
        private boolean tryToPushScopeSensitive;
        private boolean tryToPushSqlAdapterExtensionFunctions;
        private boolean tryToPushXDJoinInFlower;
        private boolean tryToPushXSelectForStream;
        private boolean checkSupportedBySource;
        private boolean stopAtJoin;
        /**
         * Current tree root; each pass that pushes something replaces it with the visitor's
         * substitute.
         */
        private XOperator root;
        /**
         * Raw map from variable names to source ids, built once from the original root and passed
         * to SourceId.getCommonSourceId and RewriteAddSourceInfo.
         */
        private Map variableToSourceMapping;
        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;
        // helper
        private Set<String> allVariablesUsedInSelect = null;
        /**
         * Variables used exactly once, taken from the algebra; the in-flower visitor adds each
         * fresh variable it creates.
         */
        private Set<String> allVariablesUsedOnce;
        /**
         * Stays null except for the SQL adapter extension strategy, the only one whose visitor
         * branches read it.
         */
        private Set<String> allVariablesUsedInXFunction = null;
        /**
         * Loop-invariant variables, read by isAllLoopInvariant when deciding whether a join may be
         * pushed.
         */
        private Set<String> allLoopInvariant = null;

        /**
         * Computes the mapping and helper sets from the root as it is now; later passes reuse them
         * even after earlier passes have reshaped the tree.
         */
        private RewritePushContext(AlgebraPrepareContext algebraPrepareContext,
                                   Algebra algebra, int algorithm
                                   ) throws XQueryException {
            assert algebraPrepareContext != null;
            assert algebra != null;

            this.algebraPrepareContext = algebraPrepareContext;
            this.algebra = algebra;
            root = algebra.getRoot();
            variableToSourceMapping = AlgebraGetVariableToSourceIdMapping
                                      .getVariableToSourceIdMapping(root,
                                                                    algebraPrepareContext);

            // The select-variable set is skipped for the project strategy, whose visitors never
            // read it, and left null there.
            if (algorithm != PUSH_XPROJECT) {
                allVariablesUsedInSelect = RewritePushOperators.getAllVariablesUsedInSelect(this.algebra);
            }
            if (algorithm == PUSH_SQLADAPTEREXTENSIONFUNCTIONS) {
                allVariablesUsedInXFunction = RewritePushOperators.getAllVariablesUsedInXFunction(this.algebra);
            }
            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            assert allVariablesUsedOnce != null;
            // The false argument is passed on to AlgebraGetAllLoopInvariant unchanged.
            allLoopInvariant = AlgebraGetAllLoopInvariant.getAllLoopInvariant(this.algebra, false);

            reset();
        }

        /**
         * Clears every pass flag before a new pass. root, the mapping and the helper sets are
         * kept, so each pass sees the tree left by the previous one.
         */
        private void reset() {
            singleSourceOnly = false;
            checkSupportedBySource = false;
            tryToPushJoin = false;
            tryToPushJoinForSql = false;
            tryToPushWithExternalVariables = false;
            tryToPushWithExternalVariablesForSql = false;
            tryToPushXDJoin = false;
            tryToPushXJoin = false;
            tryToPushXSelect = false;
            tryToPushXSort = false;
            tryToPushXProject = false;
            stopAtJoin = false;
            tryToPushScopeSensitive = false;
            tryToPushSqlAdapterExtensionFunctions = false;
            tryToPushXSelect = false;
            tryToPushXDJoinInFlower = false;
            tryToPushXSelectForStream = false;
        }
    }

    /**
     * Walks the tree once per pass and, at each join, dependent join, select or sort the pass
     * flags select, runs the matching push visitor. A successful push sets substitute, and push
     * turns a substitute at the top into the new rpc.root.
     */
    private static class RewritePushOperatorsVisitor extends AlgebraPreOrderSubstituteVisitor {
        private RewritePushContext rpc;
        /**
         * True once any push in the current pass produced a substitute.
         */
        private boolean isPushed;
        // helper
        private Set<String> allStreamedVariables;

        /**
         * The instance is reused across the passes of a strategy, so every call resets isPushed,
         * substitute and the recalculation flags before walking rpc.root.
         */
        private boolean push(RewritePushContext rpc) throws XQueryException {
            assert rpc != null;
            assert rpc.singleSourceOnly && rpc.checkSupportedBySource ||
                   !rpc.singleSourceOnly;
            this.rpc = rpc;
            isPushed = false;
            substitute = null;
            recalculateVariablesFlags.clear();
            // With stopAtLabeledSubtree set, the inherited traversal is asked to stop at labeled
            // subtrees.
            stopAtLabeledSubtree = true;
            // The streamed-variable set exists only in the stream pass; visit(XProject) fills it
            // and the join and select visits test against it.
            allStreamedVariables = this.rpc.tryToPushXSelectForStream ? new HashSet<String>() : null;      

            this.rpc.root.accept(this);
            // A substitute left after the walk means the root itself was replaced, and that
            // happens only together with a push.
            if (substitute != null) {
                this.rpc.root = substitute;
                assert isPushed;
            } 
            return isPushed;
        }

        /**
         * super.visit runs first, so the inherited handling of the join's subtree completes before
         * this join is itself considered for pushing.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            assert !rpc.tryToPushXJoin || !rpc.tryToPushJoin;

            super.visit(operator);
            // A push below may have changed what the children yield, so the join's quantifiers are
            // recomputed before the quantifier tests further down read them.
            if (recalculateVariablesFlags.isSet()) {
                operator.calculateQuantifiers(rpc.algebra);
            }
            // XJoin pass: the whole right child moves into the left child next to operators of the
            // same single source.
            if (rpc.tryToPushXJoin) {
                XOperator leftChild = operator.getLeftChild();
                XOperator rightChild = operator.getRightChild();
                // A left child that is an XDeclare is never pushed into.
                if (leftChild.getOperatorKind() == XOperator.XDECLARE) {
                    return;
                }
                // A right child that depends on the loop is not pushed into a left child whose
                // declared variables are all loop invariant.
                if (!AlgebraUtil.isLoopInvariant(rightChild) && isAllLoopInvariant(leftChild)) {
                    return;
                }
                // The common source is looked up only in single-source mode; otherwise it stays
                // SOURCEID_NONE and no push is tried.
                SourceId sourceId = SourceId.SOURCEID_NONE;
                if (rpc.singleSourceOnly) {
                    sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                          rpc.algebraPrepareContext,
                                                          rightChild);
                }

                boolean tryToPush = false;
                // All four must hold. Example: a right child whose quantifier is ONE is never
                // pushed, even when its single source supports it.
                if (rpc.singleSourceOnly &&
                    AlgebraUtil.isSingleSource(sourceId) &&
                    operator.getRightChild().getQuantifier() != Quantifier.ONE &&
                    SourceId.isAlgebraSupportedBySource(sourceId, rightChild, rpc.algebra)) {
                    tryToPush = true;
                }
                if (tryToPush) {
                    pushXJoin(operator);
                }
            } else if ((rpc.tryToPushJoin ||
                        rpc.tryToPushJoinForSql) &&
                       operator.getExpression() != null) {
                // Join condition pass: the condition is split off as a select over a
                // condition-free join built from the same children and handed to the select
                // visitor, so it can sink to where its variables are declared. In multi-source
                // mode sourceId stays null.
                boolean tryToPush = false;
                SourceId sourceId = null;
                if (!rpc.singleSourceOnly) {
                    tryToPush = true;
                }
                if (rpc.singleSourceOnly) {
                    sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                          operator
                                                          .getExpressionVariables());
                    if (AlgebraUtil.isSingleSource(sourceId) &&
                        SourceId.isExpressionSupportedBySource(sourceId,
                                                               operator,
                                                               rpc.algebra)) {
                        tryToPush = true;
                    }
                }
                if (tryToPush) {
                    // If the select cannot move, pushXSelect leaves substitute unset, so the
                    // original join with its condition stays in the tree.
                    XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal(operator.getLeftChild(),
                                                                   operator.getRightChild(),
                                                                   rpc.algebra);
                    pushXSelect(operator.getExpression(), xjoin, sourceId);
                }
            } else if (rpc.tryToPushXSelectForStream &&
                       operator.getExpression() != null) {
                // Stream pass: only conditions that read a variable of a stream XProject seen
                // during this pass are split off and pushed.
                if (!SetUtility.intersectIsEmpty(allStreamedVariables, operator.getExpressionVariables())) {
                    XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal(operator.getLeftChild(),
                                                                   operator.getRightChild(),
                                                                   rpc.algebra);
                    pushXSelect(operator.getExpression(), xjoin, null);
                }
            } else if (rpc.tryToPushXProject &&
                       operator.getRightChild().getOperatorKind() == XOperator.XPROJECT) {
                // Project pass: applies only when the right child is an XProject that carries
                // source info; any condition is put back as a select afterwards by the
                // three-argument pushXProject.
                XProject xproject = (XProject)operator.getRightChild();
                if (xproject.getSourceInfo() != null) {
                    if (operator.getExpression() != null) {
                        pushXProject(xproject, operator.getLeftChild(),
                                     operator.getExpression());
                    } else {
                        pushXProject(xproject, operator.getLeftChild());
                    }
                }
            }
        }

        /**
         * Same pattern as visit(XJoin). The right child of a dependent join is pushed into its
         * left child, chosen by one of the five pass rules, and a join condition is turned into a
         * select.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            assert !rpc.tryToPushXDJoin || !rpc.tryToPushJoin;

            super.visit(operator);
            if (recalculateVariablesFlags.isSet()) {
                operator.calculateQuantifiers(rpc.algebra);
            }
            // Dependent-join pass; the early returns below keep the dependent join in place.
            if (rpc.tryToPushXDJoin) {
                XOperator leftChild = operator.getLeftChild();
                XOperator rightChild = operator.getRightChild();
                // A left child that is an XDeclare, a right child that depends on the loop over an
                // all-invariant left child, or a right child that is a let over a tag is never
                // pushed.
                if (leftChild.getOperatorKind() == XOperator.XDECLARE) {
                    return;
                }
                if (!AlgebraUtil.isLoopInvariant(rightChild) && isAllLoopInvariant(leftChild)) {
                    return;
                }
                if (AlgebraUtil.isXLetXTag(rightChild)) {
                    return;
                }

                boolean tryToPush = false;
                SourceId sourceId = SourceId.SOURCEID_NONE;
                if (rpc.singleSourceOnly) {
                    sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                          rpc.algebraPrepareContext,
                                                          rightChild);
                }
                // The left-most non-join operator of the right child decides the scope-sensitive
                // rules in every branch below.
                XOperator leftMostNonJoin = AlgebraGetLeftMostNonJoinOperator.getLeftMostNonJoinOperator(rightChild);

                // Single-source branch. The right child must have a known common source that
                // supports it, and must be loop invariant, SQL, or declare a variable some select
                // reads. The scope-sensitive and SQL-extension passes are excluded, as is a
                // scope-sensitive left-most operator.
                if (rpc.singleSourceOnly &&
                    sourceId != SourceId.SOURCEID_NONE &&
                    SourceId.isAlgebraSupportedBySource(sourceId, rightChild, rpc.algebra) &&
                    (AlgebraUtil.isLoopInvariant(rightChild) ||
                     (sourceId.isSql()) ||
                     !SetUtility.intersectIsEmpty(rpc.allVariablesUsedInSelect,
                                                  operator
                                                  .getAllRightDeclaredVariables()))
                    &&
                    !rpc.tryToPushScopeSensitive &&
                    !rpc.tryToPushSqlAdapterExtensionFunctions &&
                    !AlgebraUtil.isScopeSensitive(leftMostNonJoin)) {
                    // single source supported by the source
                    tryToPush = true;
                } else if (!rpc.singleSourceOnly &&
                           (rpc.tryToPushWithExternalVariables ||
                            rpc.tryToPushWithExternalVariablesForSql) &&
                           !AlgebraUtil.isLoopInvariant(rightChild) &&
                           !SetUtility.intersectIsEmpty(rpc.allVariablesUsedInSelect,
                                                        operator
                                                        .getAllRightDeclaredVariables())
                           &&
                           !rpc.tryToPushScopeSensitive &&
                           !rpc.tryToPushSqlAdapterExtensionFunctions &&
                           !AlgebraUtil.isScopeSensitive(leftMostNonJoin)) {
                    // right child declares variables used in a select
                    tryToPush = true;
                } else if (!rpc.singleSourceOnly &&
                           !rpc.tryToPushWithExternalVariables &&
                           !rpc.tryToPushWithExternalVariablesForSql &&
                           !rpc.checkSupportedBySource &&
                           !rpc.tryToPushScopeSensitive &&
                           !rpc.tryToPushSqlAdapterExtensionFunctions &&
                           !AlgebraUtil.isScopeSensitive(leftMostNonJoin)) {
                    // Plain multi-source branch, used by pushMultiSource: no external-variable,
                    // source-check, scope-sensitive or SQL-extension flag is set, and the right
                    // child's left-most operator is not scope sensitive.
                    tryToPush = true;
                } else if (rpc.tryToPushScopeSensitive &&
                           AlgebraUtil.isScopeSensitive(leftMostNonJoin)) {
                    // Scope-sensitive pass: pushes only right children whose left-most non-join
                    // operator is scope sensitive, which is the reverse of the other branches.
                    tryToPush = true;
                } else if (rpc.tryToPushSqlAdapterExtensionFunctions &&
                           (
                            // right child is an xlet over an sql adapter extension function
                            AlgebraUtil.isXLetXFunctionWithSqlAdapterExtension(operator.getRightChild()) ||
                            // right child declares variables used in an sql adapter extension function
                            !SetUtility.intersectIsEmpty(rpc.allVariablesUsedInXFunction,
                                                         operator.getAllRightDeclaredVariables())
                            )
                          ) {
                    // SQL-extension pass: the right child is a let over an SQL adapter extension
                    // function, or declares a variable such a function reads.
                    tryToPush = true;
                }
                if (tryToPush) {
                    // SOURCEID_NONE is passed as null so the dependent-join visitor works out the
                    // common source of the right child itself.
                    if (sourceId == SourceId.SOURCEID_NONE) {
                        pushXDJoin(operator, null);
                    } else {
                        pushXDJoin(operator, sourceId);
                    }
                }
            } else if ((rpc.tryToPushJoin ||
                        rpc.tryToPushJoinForSql) &&
                       operator.getExpression() != null) {
                // Join-condition pass for a dependent join; unlike the XJoin case, a source id
                // other than SOURCEID_NONE is enough here, without isSingleSource.
                boolean tryToPush = false;
                SourceId sourceId = null;
                if (!rpc.singleSourceOnly) {
                    tryToPush = true;
                }
                if (rpc.singleSourceOnly) {
                    sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                          operator
                                                          .getExpressionVariables());
                    if (sourceId != SourceId.SOURCEID_NONE) {
                        if (SourceId.isExpressionSupportedBySource(sourceId,
                                                                   operator,
                                                                   rpc.algebra)) {
                            tryToPush = true;
                        }
                    }
                }
                if (tryToPush) {
                    XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(),
                                                                       operator.getRightChild(),
                                                                       rpc.algebra);
                    pushXSelect(operator.getExpression(), xdjoin, sourceId);
                }
            } else if (rpc.tryToPushXProject &&
                       operator.getRightChild().getOperatorKind() == XOperator.XPROJECT) {
                XProject xproject = (XProject)operator.getRightChild();
                if (xproject.getSourceInfo() != null) {
                    if (operator.getExpression() != null) {
                        pushXProject(xproject, operator.getLeftChild(),
                                     operator.getExpression());
                    } else {
                        pushXProject(xproject, operator.getLeftChild());
                    }
                }
            }
        }

        /**
         * XProjects with source info are leaves for this traversal and are never descended. Only
         * an XProject without source info is walked through.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            assert stopAtLabeledSubtree;

            SourceInfo sourceInfo = operator.getSourceInfo();
            // Stream pass: a stream XProject adds its variables to allStreamedVariables, which the
            // join and select visits further up then test against.
            if (rpc.tryToPushXSelectForStream) {
                if (sourceInfo != null && sourceInfo.getSourceId().isStream()) {
                    boolean isAdded = allStreamedVariables.addAll(operator.getVariables());
                    assert isAdded;
                } else if (sourceInfo == null) {
                    super.visit(operator);
                }
            } else if (sourceInfo == null) {
                super.visit(operator);
            } 
        }

        /**
         * After the children are handled, the select's expression is pushed into its child when
         * the pass rules allow.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            super.visit(operator);
            if (recalculateVariablesFlags.isSet()) {
                operator.calculateQuantifiers(rpc.algebra);
            }
            boolean tryToPush = false;
            SourceId sourceId = null;
            if (rpc.tryToPushXSelect) {
                // Single-source mode needs one common source for the expression variables, support
                // from that source, and every expression variable declared below the select.
                if (rpc.singleSourceOnly) {
                    sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                          operator
                                                          .getExpressionVariables());
                    if (sourceId != SourceId.SOURCEID_NONE) {
                        if (SourceId.supports(sourceId, operator, rpc.algebra)) {
                            // only push if all expression variables are declared below the select
                            if (operator.getAllDeclaredVariables()
                                .containsAll(operator.getExpressionVariables())) {
                                tryToPush = true;
                            }
                        } else {
                            // When the source does not support the expression, the select is
                            // marked with setPushAllowed(false); addXSelect copies this mark onto
                            // rebuilt selects.
                            operator.setPushAllowed(false);
                        }
                    }
                } else {
                    // Multi-source mode pushes every select and leaves sourceId null.
                    tryToPush = true;
                }
            } else if (rpc.tryToPushXSelectForStream) {
                // Stream pass: only selects that read a streamed variable are pushed.
                if (!SetUtility.intersectIsEmpty(allStreamedVariables, operator.getExpressionVariables())) {
                    tryToPush = true;
                }
            }
            if (tryToPush) {
                // The push starts at the select's child, so the select is rebuilt lower down and
                // its old place is taken by the visitor's result.
                pushXSelect(operator, operator.getChild(), sourceId);
            }
        }

        /**
         * Sort pass: the sort sinks below the joins into the side that declares its key variables;
         * in single-source mode, only when one common source supports the sort expression.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            super.visit(operator);
            if (rpc.tryToPushXSort) {
                boolean tryToPush = false;
                if (rpc.singleSourceOnly) {
                    SourceId sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                                   operator
                                                                   .getExpressionVariables());
                    if (sourceId != SourceId.SOURCEID_NONE) {
                        if (SourceId.isExpressionSupportedBySource(sourceId,
                                                                   operator,
                                                                   rpc.algebra)) {
                            tryToPush = true;
                        }
                    }
                } else {
                    tryToPush = true;
                }
                if (tryToPush) {
                    pushXSort(operator, operator.getChild());
                }
            }
        }

        /**
         * Builds a condition-free copy of the join and lets RewritePushXJoinVisitor join its right
         * child to operators deep in the left child. The result replaces this whole join.
         */
        private void pushXJoin(XJoin xjoin) throws XQueryException {
            assert xjoin != null;
            assert rpc != null;
            assert substitute == null;

            RewritePushXJoinVisitor visitor = new RewritePushXJoinVisitor();
            // The copy is built from the same two children, so the right child object is reused
            // where the visitor inserts it.
            XJoin xjoinToPush = AlgebraUtil.createXJoinVarQfyCal(xjoin.getLeftChild(),
                                                                 xjoin.getRightChild(),
                                                                 rpc.algebra);
            XOperator root = visitor.push(xjoinToPush, xjoin.getLeftChild(), rpc);
            if (visitor.isPushed()) {
                // The visitor moves only the children, so an original condition is put back as a
                // select over the new root.
                if (xjoin.getExpression() != null) {
                    substitute = AlgebraUtil.createXSelectVarQfyCal(xjoin.getExpression(),
                                                                    root,
                                                                    rpc.algebra);
                } else {
                    substitute = root;
                }
                isPushed = true;
            }
        }

        /**
         * Like pushXJoin for a dependent join. A null sourceId lets the visitor look up the right
         * child's source, and the variable source is always looked up there.
         */
        private void pushXDJoin(XDJoin xdjoin, SourceId sourceId) throws XQueryException {
            assert xdjoin != null;
            assert rpc != null;
            assert substitute == null;

            RewritePushXDJoinVisitor visitor = new RewritePushXDJoinVisitor();
            XDJoin xdjoinToPush = AlgebraUtil.createXDJoinVarQfyCal(xdjoin.getLeftChild(),
                                                                    xdjoin.getRightChild(),
                                                                    rpc.algebra);
            XOperator root = visitor.push(xdjoinToPush, xdjoin.getLeftChild(), null, sourceId, rpc);
            if (visitor.isPushed()) {
                if (xdjoin.getExpression() != null) {
                    substitute = AlgebraUtil.createXSelectVarQfyCal(xdjoin.getExpression(),
                                                                    root,
                                                                    rpc.algebra);
                } else {
                    substitute = root;
                }
                isPushed = true;
                // An in-flower push rewrites let bodies, so all variables above are marked for
                // recomputation.
                if (visitor.isPushedInFlower()) {
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        /**
         * Wraps the expression in a new select over operator and pushes it starting at operator;
         * if nothing moves, the caller's tree keeps its original shape.
         */
        private void pushXSelect(Expression expression, XOperator operator, SourceId sourceId) throws XQueryException {
            assert expression != null;
            assert operator != null;

            XSelect xselect = AlgebraUtil.createXSelectVarQfyCal(expression, operator, rpc.algebra);
            pushXSelect(xselect, operator, sourceId);
        }

        /**
         * Runs RewritePushXSelectVisitor from startToPushAt; substitute is set only when the
         * visitor reports a push.
         */
        private void pushXSelect(XSelect xselect, XOperator startToPushAt, SourceId sourceId)
                                 throws XQueryException { 
            assert xselect != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert substitute == null;

            RewritePushXSelectVisitor pushXSelectVisitor = new RewritePushXSelectVisitor();
            XOperator root = pushXSelectVisitor.push(xselect, startToPushAt, sourceId, rpc);
            assert root != null;
            if (pushXSelectVisitor.isPushed()) {
                substitute = root;
                isPushed = true;
            }
       }

        /**
         * Runs RewritePushXSortVisitor from startToPushAt, the sort's child; substitute is set
         * only when the sort was rebuilt lower down.
         */
        private void pushXSort(XSort xsort, XOperator startToPushAt) throws XQueryException {
            assert xsort != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert substitute == null;

            RewritePushXSortVisitor visitor = new RewritePushXSortVisitor();
            XOperator root = visitor.push(xsort, startToPushAt, rpc);
            assert root != null;
            if (visitor.isPushed) {
                substitute = root;
                isPushed = true;
            }
        }

        /**
         * Runs RewritePushXProjectVisitor from the join's left child. On success the result
         * replaces the join and every variable above is marked for recomputation, since the
         * project now sits elsewhere.
         */
        private void pushXProject(XProject xproject,
                                  XOperator startToPushAt) throws XQueryException {
            assert xproject != null;
            assert xproject.getSourceInfo() != null;
            assert startToPushAt != null;

            RewritePushXProjectVisitor visitor = new RewritePushXProjectVisitor();
            XOperator root = visitor.push(xproject, startToPushAt, rpc);
            assert root != null;
            if (visitor.isPushed) {
                substitute = root;
                recalculateVariablesFlags.setRecalculateAllVariables();
                isPushed = true;
            }
        }

        /**
         * Pushes the project first and then reapplies the join condition as a select over the
         * result, itself pushed as deep as possible.
         */
        private void pushXProject(XProject xproject, 
                                  XOperator startToPushAt,
                                  Expression expression) throws XQueryException {
            assert xproject != null;
            assert xproject.getSourceInfo() != null;
            assert startToPushAt != null;
            assert expression != null;

            pushXProject(xproject, startToPushAt);
            if (substitute != null) {
                // The join condition is split off into an xselect on top of the
                // pushed result, which is then pushed further down if possible.
                XSelect xselect = AlgebraUtil.createXSelectVarQfyCal(expression,
                                                                     substitute,
                                                                     rpc.algebra);
                // pushXSelect asserts that no substitute is pending, so the project result is
                // cleared once it has been wrapped in the select.
                substitute = null;
                pushXSelect(xselect, xselect.getChild(), null);
                // If the select could not sink, the select over the pushed project becomes the
                // substitute, so the condition is never lost.
                substitute = substitute != null ? substitute : xselect;
            }
        }

        /**
         * True when every variable declared in the operator's subtree is in the loop-invariant
         * set; an operator that declares nothing gives true.
         */
        private boolean isAllLoopInvariant(XOperator operator) {
            assert operator != null;
            return rpc.allLoopInvariant.containsAll(operator.getAllDeclaredVariables());
        }
   }

    /*
     * Case: pushXDJoin(operator, sourceId)
     */
    private static class RewritePushXDJoinVisitor extends AlgebraPreOrderSubstituteVisitor {
        /**
         * Walks down the left child of a dependent join to find where the right child's inputs are
         * declared. The right child (the pushed subtree) is joined directly above the operator
         * where descent stops. An XJoin whose right side then feeds the pushed subtree is turned
         * into an XDJoin.
         */
        private boolean isPushed = false;
        private XDJoin xdjoin = null;
        private XOperator startToPushAt = null;
        private Set<String> allRightExternalVariables = null;
        /**
         * Set to the substitute built by addXJoinOperator.
         */
        private XOperator stoppedPushAt = null;
        private RewritePushContext rpc = null;
        private SourceId sourceId;
        /**
         * Common source of the pushed subtree found through the variable mapping; kept apart from
         * sourceId, which comes from the subtree's operators.
         */
        private SourceId sourceIdVariables;
        private boolean hasVariablesUsedInSelect = false;
        private boolean isPushedInFlower = false;
        /**
         * True only in multi-source passes under the XML single-source setting when the pushed
         * subtree is built-in yet the file source supports it; it enables gotoRightSubTreeBuiltin.
         */
        private boolean isBuiltinSupportedByFile = false;
        /**
         * True when the algebra contains SQL updates and the pushed subtree holds one; selects and
         * sorts then act as barriers.
         */
        private boolean isSqlUpdate;
        private boolean isFnData;

        /**
         * Fields start null and the assertions require a fresh instance for every push; a null
         * sourceId or sourceIdVariables is worked out from the pushed subtree.
         */
        private XOperator push(XDJoin xdjoin, XOperator startToPushAt, SourceId sourceId, SourceId sourceIdVariables, 
                               RewritePushContext rpc) throws XQueryException {
            assert xdjoin.getExpression() == null;
            assert xdjoin.quantifierIsSet();
            assert startToPushAt != null;
            assert rpc != null;
            assert allRightExternalVariables == null;
            assert this.startToPushAt == null;
            assert this.xdjoin == null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert stoppedPushAt == null;
            assert this.rpc == null;
            assert xdjoin.getAllDeclaredVariables() != null;
            assert xdjoin.getAllExternalVariables() != null;
            assert xdjoin.getAllLeftDeclaredVariables() != null;
            assert xdjoin.getAllLeftExternalVariables() != null;
            assert xdjoin.getAllRightDeclaredVariables() != null;
            assert xdjoin.getAllRightExternalVariables() != null;
                                                                  
            this.xdjoin = xdjoin;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            allRightExternalVariables = xdjoin.getAllRightExternalVariables();
            // The null check keeps an explicit source from the caller and looks one up otherwise.
            this.sourceId = sourceId != null ? sourceId : SourceId.getCommonSourceId(this.rpc.algebraPrepareContext, this.xdjoin.getRightChild());
            this.sourceIdVariables = sourceIdVariables != null ? sourceIdVariables : SourceId.getCommonSourceId(this.rpc.variableToSourceMapping, this.rpc.algebraPrepareContext, this.xdjoin.getRightChild()); 
            // Whether a select reads a variable the pushed subtree declares; gotoLeftSubTree and
            // isPushThroughJoinConditionAllowed use it for file and stream sources.
            this.hasVariablesUsedInSelect = !SetUtility.intersectIsEmpty(this.rpc.allVariablesUsedInSelect,
                                                                         this.xdjoin.getAllRightDeclaredVariables());
            // The file-support check runs only in multi-source passes under the XML single-source
            // setting with a built-in pushed subtree.
            if (!this.rpc.singleSourceOnly &&
                this.rpc.algebraPrepareContext.getXMLSingleSource() &&
                this.sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
                isBuiltinSupportedByFile = SourceId.isAlgebraSupportedBySource(SourceId.SOURCEID_FILE,
                                                                               this.xdjoin.getRightChild(),
                                                                               this.rpc.algebra);
            }
            // The subtree scan for SQL updates is skipped when the algebra reports none.
            if (this.rpc.algebra.isSqlUpdate()) {
                isSqlUpdate = RewritePushOperators.hasSqlUpdate(this.xdjoin.getRightChild(), this.rpc.algebraPrepareContext);
            } else {
                isSqlUpdate = false;
            }
            // Whether the pushed subtree is a let over an evaluate applying fn:data to a variable;
            // this lifts two gotoLeftSubTree refusals.
            isFnData = AlgebraUtil.isXLetXEvaluateWithFnDataVarName(this.xdjoin.getRightChild());

            // Visiting from startToPushAt alone lets nested operators be replaced in place, while
            // a stop right at the start leaves substitute null and isPushed false.
            this.startToPushAt.accept(this);
            if (substitute != null) {
                assert isPushed;
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed() {
            return isPushed;
        }

        private XOperator stoppedPushAt() {
            assert isPushed;
            return stoppedPushAt;
        }

        private boolean isPushedInFlower() {
            return isPushedInFlower;
        }

        /**
         * The operator kinds that assert false here are never expected along the descent path of a
         * dependent-join push.
         */
        @Override
        public void visit(XDeclare operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            assert false;
        }
    
        @Override
        public void visit(XEvery operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            visitXJoinOperator(operator);
        }

        /**
         * In-flower pushing is tried first; if it fails, or is not enabled, the pushed subtree is
         * joined above the let, unless the let is the start.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            // RewritePushInFlowerVisitor rewrites the let's body; its result replaces the let, and
            // all variables are recomputed.
            if (rpc.tryToPushXDJoinInFlower) {
                RewritePushInFlowerVisitor visitor = new RewritePushInFlowerVisitor();
                XOperator root= visitor.push(xdjoin, operator, sourceId, sourceIdVariables, rpc);
                if (visitor.isPushed()) {
                    substitute = root;
                    isPushed = true;
                    recalculateVariablesFlags.setRecalculateAllVariables();
                    isPushedInFlower = true;
                }
            }
            if (!isPushedInFlower) {
                if (operator != startToPushAt) { 
                     addXJoinOperator(operator);
                }
            }
        }

        @Override
        public void visit(XOuterJoin operator) throws XQueryException {
            assert false;
        }

        /**
         * XProjects with source info, renames and windows are barriers: the pushed subtree is
         * joined above them. When the barrier is the start, nothing is pushed.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XRename operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        /**
         * A select stops the descent when a SQL update is involved or when it reads a variable the
         * pushed subtree reads from outside; otherwise the push continues below it.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            // Joining above keeps the select evaluated after the subtree has been joined in.
            if (isSqlUpdate ||
                !SetUtility.intersectIsEmpty(allRightExternalVariables,
                                             operator.getExpressionVariables())) {
                // the select refers to variables used by the pushed subtree,
                // so the subtree is joined above it
                if (operator != startToPushAt) {
                    addXJoinOperator(operator);
                }
            } else {
                // The select is walked through, and its quantifiers are recomputed if the flags
                // show that something below changed.
                super.visit(operator);
                if (recalculateVariablesFlags.isSet()) {
                    operator.calculateQuantifiers(rpc.algebra);
                }
            }
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            assert false;
        }

        /**
         * A sort is walked through unless a SQL update is involved, in which case the pushed
         * subtree is joined above it.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (isSqlUpdate) {
                if (operator != startToPushAt) {
                    addXJoinOperator(operator);
                }
            } else {
                super.visit(operator);
            }
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XWindow operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        /**
         * Picks the first descent that applies: left child, right child, right child using
         * variables of both sides, the SQL variant of that, or the built-in right child. Otherwise
         * the pushed subtree is joined above this join. A changed child is written back into the
         * join.
         */
        public void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
            assert allRightExternalVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xdjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            // Descend into the child the pushed subtree depends on; otherwise
            // join the pushed subtree above this operator. When pushed into the
            // right child using variables of the left child, an XJoin becomes
            // a dependent XDJoin.
            boolean isPushedWithExternalVariables = false;
            // Left and right descents recompute the join's variables as soon as a child changes;
            // the external-variable descents leave this to the XDJoin conversion below.
            if (gotoLeftSubTree(operator)) {
                operator.getLeftChild().accept(this);
                if (substitute != null) {
                    operator.setLeftChild(substitute);
                    operator.calculateVariables();
                    substitute = null;
                }
            } else if (gotoRightSubTree(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    operator.calculateVariables();
                    substitute = null;
                }
            } else if (rpc.tryToPushWithExternalVariables &&
                       gotoRightSubTreeWithExternalVariables(operator)) {
                // Right-child descent that uses external variables: the pushed subtree reads
                // variables from both sides, so this join must become dependent afterwards.
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
                isPushedWithExternalVariables = true;
            } else if (rpc.tryToPushWithExternalVariablesForSql &&
                       gotoRightSubTreeWithExternalVariablesForSql(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
                isPushedWithExternalVariables = true;
            } else if (!rpc.tryToPushWithExternalVariables &&
                       !rpc.tryToPushWithExternalVariablesForSql &&
                       isBuiltinSupportedByFile &&
                       gotoRightSubTreeBuiltin(operator)) {
                // Built-in descent: the right child is a file source that can take the built-in
                // subtree.
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
                // Only if the pushed subtree reads left variables does this join have to become
                // dependent.
                isPushedWithExternalVariables = !SetUtility.intersectIsEmpty(allRightExternalVariables,
                                                                             operator.getAllLeftDeclaredVariables());
            } else {
                // No descent applies; the join itself becomes the left child of a new join with
                // the pushed subtree, unless it is the start.
                if (operator != startToPushAt) {
                    addXJoinOperator(operator);
                }
            }

            // An XJoin whose right child now reads left variables is rebuilt as an XDJoin. With no
            // condition, a fresh visitor then tries to push that new dependent join's right child
            // into its own left child.
            if (isPushedWithExternalVariables && operator.getOperatorKind() == XOperator.XJOIN) {
                // push NestedLoop Join
                XDJoin xdjoin = RewritePushOperators.createXDJoinVarQfyCal((XJoin)operator, rpc.algebra);
                if (operator.getExpression() == null) {
                    RewritePushXDJoinVisitor visitor = new RewritePushXDJoinVisitor();
                    substitute = visitor.push(xdjoin, xdjoin.getLeftChild(), sourceId, sourceIdVariables, rpc);
                    // Keep the new XDJoin unchanged if nothing could be pushed into it.
                    if (!visitor.isPushed()) {
                        // When the nested push fails, the new XDJoin is kept as it is.
                        substitute = xdjoin;
                    }
                } else {
                    substitute = xdjoin;
                }
                recalculateVariablesFlags.setRecalculateAllVariables();
            } else if (recalculateVariablesFlags.isSet() && substitute == null) {
                // The join was changed in place, so its variables and quantifiers are recomputed
                // here instead of the join being replaced.
                operator.calculateVariables();
                operator.calculateQuantifiers(rpc.algebra);
            }
        }

        /**
         * Builds a join with leftChild on the left and the pushed subtree on the right, lets
         * RewriteAddSourceInfo work on it with the value 2, and records the result as the
         * substitute and as the stop point.
         */
        private void addXJoinOperator(XOperator leftChild) throws XQueryException {
            XJoinOperator operator = AlgebraUtil.createXJoinOperatorVarQfyCal(leftChild,
                                                                              xdjoin.getRightChild(),
                                                                              rpc.algebra);
            RewriteAddSourceInfo rewrite = new RewriteAddSourceInfo();
            int algorithm = 2;
            substitute = rewrite.rewriteAt(rpc.algebraPrepareContext, rpc.algebra,
                                           operator, rpc.variableToSourceMapping,
                                           algorithm);
            stoppedPushAt = substitute;
            isPushed = true;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }

        /**
         * Allows descent into the left child only when the pushed subtree reads left variables and
         * no right variables, after the quantifier, source and scope-sensitive refusals. Example:
         * the subtree reads {$a}, the left declares {$a} and the right {$b}, so descent goes left.
         */
        private boolean gotoLeftSubTree(XJoinOperator operator) throws XQueryException {
            assert operator != null;
            assert operator.quantifierIsSet();

            // A join with a condition is passed only when isPushThroughJoinConditionAllowed
            // agrees.
            if (operator.getExpression() != null &&
                !isPushThroughJoinConditionAllowed()) {
                return false;
            }
            // File or stream variable sources are refused when the pushed subtree declares no
            // select variables but this join's right side does, unless the subtree is an fn:data
            // let.
            if (((sourceIdVariables.isFile() || sourceIdVariables.isStream()) && !hasVariablesUsedInSelect &&
                 !SetUtility.intersectIsEmpty(rpc.allVariablesUsedInSelect,
                                              operator.getAllRightDeclaredVariables())) &&
                !isFnData) {
                return false;
            }
            // The scope-sensitive pass never descends left.
            if (rpc.tryToPushScopeSensitive) {
                return false;
            }
            // Quantifier of the pushed subtree, checked against this join's right child.
            int quantifier = xdjoin.getRightChild().getQuantifier();

            int quantifierRightChild = operator.getRightChild().getQuantifier();
            // When the right child may yield many items, a pushed subtree that also may yield
            // many, or whose left-most operator is scope sensitive, is refused. Example: both
            // ZERO_OR_MORE means no descent.
            if (quantifierRightChild == Quantifier.ONE_OR_MORE ||
                quantifierRightChild == Quantifier.ZERO_OR_MORE) {
                if (quantifier == Quantifier.ONE_OR_MORE ||
                    quantifier == Quantifier.ZERO_OR_MORE) {
                    return false;
                }
                XOperator leftMostNonJoin = AlgebraGetLeftMostNonJoinOperator.getLeftMostNonJoinOperator(xdjoin.getRightChild());
                if (AlgebraUtil.isScopeSensitive(leftMostNonJoin)) {
                    return false;
                }
            } else if (AlgebraUtil.isScopeSensitive(operator.getRightChild()) &&
                       (quantifier == Quantifier.ONE_OR_MORE ||
                        quantifier == Quantifier.ZERO_OR_MORE)) {
                return false;
            }
            // Plain multi-source passes refuse when this join's right child is ZERO_OR_ONE but the
            // pushed subtree is not; fn:data lets are exempt.
            if (!rpc.singleSourceOnly &&
                !rpc.checkSupportedBySource &&
                !rpc.tryToPushWithExternalVariables &&
                !rpc.tryToPushWithExternalVariablesForSql &&
                !rpc.checkSupportedBySource &&
                !rpc.tryToPushScopeSensitive &&
                !rpc.tryToPushSqlAdapterExtensionFunctions &&
                !isFnData &&
                quantifierRightChild == Quantifier.ZERO_OR_ONE &&
                quantifier != Quantifier.ZERO_OR_ONE) {
                return false;
            }
            // Dependency rule: the pushed subtree must read at least one left-declared variable.
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            if (SetUtility.intersectIsEmpty(allRightExternalVariables, allLeftDeclaredVariables)) {
                // pushed subtree does not depend on the left child
                return false;
            }
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(allRightExternalVariables, allRightDeclaredVariables)) {
                // pushed subtree also depends on the right child
                return false;
            }
            // Every refusal above was passed and the subtree depends only on the left side.
            return true;
        }

        /**
         * Allows descent into the right child when the pushed subtree reads right variables and no
         * left variables.
         */
        private boolean gotoRightSubTree(XJoinOperator operator) throws XQueryException {
            assert operator != null;
            assert operator.quantifierIsSet();

            if (operator.getExpression() != null &&
                !isPushThroughJoinConditionAllowed()) {
                return false;
            }

            // If both the pushed subtree and this join's left child may yield many items, descent
            // is allowed only when the right child and the pushed subtree share one source.
            int quantifier = xdjoin.getRightChild().getQuantifier();
            if (quantifier == Quantifier.ONE_OR_MORE ||
                quantifier == Quantifier.ZERO_OR_MORE) {
                int quantifierLeftChild = operator.getLeftChild().getQuantifier();
                if (quantifierLeftChild == Quantifier.ONE_OR_MORE ||
                    quantifierLeftChild == Quantifier.ZERO_OR_MORE) {
                    // only allowed when the right child and the pushed subtree
                    // share a single source
                    SourceId sourceId = SourceId.getCommonSourceId(rpc.algebraPrepareContext, 
                                                                   operator.getRightChild());
                    if (!AlgebraUtil.isSingleSource(SourceId.getCommonSourceId(sourceId, this.sourceId))) {
                        return false;
                    }
                }
            }
            // Example: the subtree reads {$b}, the right declares {$b} and the left {$a}, so
            // descent goes right; with a read of {$a, $b}, neither this rule nor gotoLeftSubTree
            // applies.
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (SetUtility.intersectIsEmpty(allRightExternalVariables, allRightDeclaredVariables)) {
                // pushed subtree does not depend on the right child
                return false;
            }
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(allRightExternalVariables, allLeftDeclaredVariables)) {
                // pushed subtree also depends on the left child
                return false;
            }
            return true;
        }

        /**
         * Allows right-child descent when the pushed subtree reads variables from both sides. The
         * caller then turns an XJoin into an XDJoin, so the right side can see the left variables.
         */
        private boolean gotoRightSubTreeWithExternalVariables(XJoinOperator operator) throws XQueryException {
            assert operator != null;
            assert operator.quantifierIsSet();

            if (operator.getExpression() != null &&
                !isPushThroughJoinConditionAllowed()) {
                return false;
            }

            // Refused when the pushed subtree and this join's left child may both yield many
            // items.
            int quantifier = xdjoin.getRightChild().getQuantifier();
            if (quantifier == Quantifier.ONE_OR_MORE ||
                quantifier == Quantifier.ZERO_OR_MORE) {
                int quantifierLeftChild = operator.getLeftChild().getQuantifier();
                if (quantifierLeftChild == Quantifier.ONE_OR_MORE ||
                    quantifierLeftChild == Quantifier.ZERO_OR_MORE) {
                    return false;
                }
            }
            // Example: subtree reads {$a, $b}, left declares {$a}, right declares {$b}, so the
            // result is true.
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(allLeftDeclaredVariables, allRightExternalVariables) &&
                !SetUtility.intersectIsEmpty(allRightDeclaredVariables, allRightExternalVariables)) {
                // pushed subtree uses variables of both children
                return true;
            }
            return false;
        }

        /**
         * The SQL variant of the external-variable descent rejects right children whose common
         * source is a file or a stream before applying the general rule.
         */
        private boolean gotoRightSubTreeWithExternalVariablesForSql(XJoinOperator operator)
                                                                     throws XQueryException {
            assert operator != null;
            assert operator.quantifierIsSet();

            SourceId sourceId = SourceId.getCommonSourceId(rpc.algebraPrepareContext,
                                                           operator.getRightChild());
            if (sourceId.isFile() || sourceId.isStream()) {
                // not for file or stream sources
                return false;
            }
            return gotoRightSubTreeWithExternalVariables(operator);
        }        

        /**
         * Built-in descent: a join condition must be passable, the right child must not be a let
         * over a tag, and its common source must be a file.
         */
        private boolean gotoRightSubTreeBuiltin(XJoinOperator operator)
                                                              throws XQueryException {
            assert operator != null;
            assert operator.quantifierIsSet();
            assert isBuiltinSupportedByFile;

            if (operator.getExpression() != null &&
                !isPushThroughJoinConditionAllowed()) {
                return false;
            }
            if (AlgebraUtil.isXLetXTag(operator.getRightChild())) {
                return false;
            }
            SourceId sourceId = SourceId.getCommonSourceId(rpc.algebraPrepareContext, 
                                                           operator.getRightChild());
            if (!sourceId.isFile()) {
                return false;
            }
            return true;
        }

        /**
         * Passing a join that has a condition is refused in stopAtJoin passes, in the
         * scope-sensitive pass, and for file or stream variable sources when no select reads the
         * pushed subtree's variables.
         */
        private boolean isPushThroughJoinConditionAllowed() throws XQueryException {
            if (rpc.stopAtJoin) {
                return false;
            }
            if (rpc.tryToPushScopeSensitive) {
                return false;
            }
            if (((sourceIdVariables.isFile() || sourceIdVariables.isStream()) && !hasVariablesUsedInSelect)) {
                return false;
            }
            return true;
        }
    }

    /*
     * Case: pushXJoin(operator)
     */
    private static class RewritePushXJoinVisitor extends AlgebraPreOrderSubstituteVisitor {
        /**
         * Walks down the left child of a join and inserts the right child next to the deepest
         * operators that share its single source. It descends only through right children of joins
         * that are not single-source as a whole.
         */
        private boolean isPushed = false;
        private XJoin xjoin = null;
        private XOperator startToPushAt = null;
        private SourceId sourceId = null;
        private RewritePushContext rpc = null;

        /**
         * The assertions repeat what visit(XJoin) of RewritePushOperatorsVisitor checked: one
         * supported common source and a quantifier other than ONE.
         */
        private XOperator push(XJoin xjoin, XOperator startToPushAt, 
                               RewritePushContext rpc) throws XQueryException {
            assert xjoin != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin.getExpression() == null;
            assert this.xjoin == null;
            assert this.startToPushAt == null;
            assert this.rpc == null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            this.xjoin = xjoin;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            sourceId = SourceId.getCommonSourceId(this.rpc.variableToSourceMapping, 
                                                  this.rpc.algebraPrepareContext, 
                                                  this.xjoin.getRightChild());

            assert AlgebraUtil.isSingleSource(sourceId);
            assert this.xjoin.getRightChild().getQuantifier() != Quantifier.ONE;
            assert SourceId.isAlgebraSupportedBySource(sourceId, this.xjoin.getRightChild(),
                                                       this.rpc.algebra);
            this.startToPushAt.accept(this);
            if (substitute != null) {
                assert isPushed;
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed() {
            return isPushed;
        }

        @Override
        public void visit(XDeclare operator) throws XQueryException {
            assert false;
        }

        /**
         * Dependent joins are barriers for this push; the right child is joined above them.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) { 
                addXJoinOperator(operator);
            }
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            assert false;
        }
    
        @Override
        public void visit(XEvery operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            assert false;
       }

        /**
         * A join whose whole subtree already has one source is a barrier. Otherwise descent goes
         * right when the right side shares the pushed subtree's source.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            SourceId sourceId = SourceId.getCommonSourceId(rpc.variableToSourceMapping,
                                                           rpc.algebraPrepareContext,
                                                           operator);
            boolean isSingleSourceOperator = AlgebraUtil.isSingleSource(sourceId);
            if (!isSingleSourceOperator && gotoRightSubTree(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    operator.calculateVariables();
                    substitute = null;
                }
            } else if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        @Override
        public void visit(XLet operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
       }

        @Override
        public void visit(XOuterJoin operator) throws XQueryException {
            assert false;
        }

        /**
         * XProjects with source info stop the push unless they are the start; those without source
         * info are walked through.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt &&
                operator.getSourceInfo() != null) {
                addXJoinOperator(operator);
            } else if (operator.getSourceInfo() == null) {
                super.visit(operator);
            }
       }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XRename operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        /**
         * In single-source mode selects are walked through; otherwise they stop the push.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (rpc.singleSourceOnly) {
                super.visit(operator);
            } else if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XWindow operator) throws XQueryException {
            assert startToPushAt != null;
            assert rpc != null;
            assert xjoin != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            if (operator != startToPushAt) {
                addXJoinOperator(operator);
            }
        }

        /**
         * True when the right child's common source and the pushed subtree's source combine into
         * one single source; the assertion repeats the support check made before the push.
         */
        private boolean gotoRightSubTree(XJoin operator) throws XQueryException {
            SourceId sourceIdRightSubTree = SourceId.getCommonSourceId(rpc.variableToSourceMapping, 
                                                                       rpc.algebraPrepareContext, 
                                                                       operator.getRightChild());

            SourceId sourceId = SourceId.getCommonSourceId(this.sourceId, sourceIdRightSubTree);
            if (AlgebraUtil.isSingleSource(sourceId)) {
                assert SourceId.isAlgebraSupportedBySource(sourceId, xjoin.getRightChild(),
                                                           rpc.algebra);
                return true;
            }
            return false;
        }

        /**
         * Same as the dependent-join variant but always builds an XJoin, since this pushed subtree
         * reads no left variables; the value 2 is passed to RewriteAddSourceInfo as in the other
         * visitors.
         */
        private void addXJoinOperator(XOperator leftChild) throws XQueryException {
            XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal(leftChild,
                                                           this.xjoin.getRightChild(),
                                                           rpc.algebra);
            RewriteAddSourceInfo rewrite = new RewriteAddSourceInfo();
            substitute = rewrite.rewriteAt(rpc.algebraPrepareContext, rpc.algebra,
                                           xjoin, rpc.variableToSourceMapping,
                                           2);
            isPushed = true;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
    }

    /*
     * Case: pushXSelect(xselect, startToPushAt, sourceId/null)
     */
    private static class RewritePushXSelectVisitor extends AlgebraPreOrderSubstituteVisitor {
        /**
         * Carries a select's expression down the tree to just above the operator where its
         * variables are declared, or merges it into a join condition. Selects found on the way are
         * handled so that the new select never ends up directly beneath one.
         */
        private boolean isPushed = false;
        private XSelect xselect = null;
        private XOperator startToPushAt = null;
        private Expression expression = null;
        private Set<String> expressionVariables = null;
        private RewritePushContext rpc = null;
        /**
         * The select built by addXSelect, which visit(XSelect) checks to find a select that landed
         * right beneath another.
         */
        private XSelect newXSelect = null;

        /**
         * Requires a fresh instance: the original select's expression and variables are kept, and
         * the original select is used for its flags when rebuilt.
         */
        private XOperator push(XSelect xselect,
                               XOperator startToPushAt,
                               SourceId sourceId,
                               RewritePushContext rpc) throws XQueryException {
            assert xselect != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert expression == null;
            assert expressionVariables == null;
            assert this.startToPushAt == null;
            assert this.rpc == null;
            assert this.xselect == null;
            assert !isPushed;
            assert substitute == null;
            assert xselect.getAllDeclaredVariables() != null;
            assert xselect.getAllExternalVariables() != null;

            expression = xselect.getExpression();
            expressionVariables = xselect.getExpressionVariables();
            this.xselect = xselect;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            isPushed = false;
            this.startToPushAt.accept(this);
            if (substitute != null) {
                assert isPushed;
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed() {
            return isPushed;
        }

        /**
         * Lets visit(XSelect) reach the inherited flags it resets.
         */
        private RecalculateVariablesFlags getRecalculateVariablesFlags() {
            return recalculateVariablesFlags;
        }

        @Override
        public void visit(XDeclare operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            assert false;
        }
    
        @Override
        public void visit(XEvery operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        /**
         * Lets, renames and windows stop the push; the select is rebuilt above them unless they
         * are the start.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            if (operator != startToPushAt) {
                addXSelect(operator);
            }
       }

        @Override
        public void visit(XOuterJoin operator) throws XQueryException {
            assert false;
        }

        /**
         * XProjects with source info always receive the select above them, even at the start;
         * those without source info are walked through.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            if (operator.getSourceInfo() != null) {
                addXSelect(operator);
            } else {
                super.visit(operator);
            }
       }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XRename operator) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            if (operator != startToPushAt) {
                addXSelect(operator);
            }
        }

        /**
         * If the new select landed directly beneath this select, it is lifted out and placed above
         * it, which keeps adjacent selects in one chain.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            super.visit(operator);
            if (isPushed &&
                operator.getChild() == newXSelect) {
                operator.setChild(newXSelect.getChild());
                if (getRecalculateVariablesFlags().isSet()) {
                    operator.calculateVariables();
                }
                // Landing directly under the start means no real move, so the push is undone and
                // the flags are cleared.
                if (operator == startToPushAt) {
                    // push to upper xselect
                    isPushed = false;
                    newXSelect = null;
                    getRecalculateVariablesFlags()
                    .resetRecalculateAllDeclaredVariables();
                    getRecalculateVariablesFlags()
                    .resetRecalculateAllExternalVariables();
                } else {
                    // The new select wraps this select and becomes the substitute for it.
                    newXSelect.setChild(operator);
                    newXSelect.calculateVariables();
                    substitute = newXSelect;
                }
            }
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            assert false;
        }
    
        @Override
        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XWindow operator) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            if (operator != startToPushAt) {
                addXSelect(operator);
            }
        }

        /**
         * Picks the left or right side from where the expression variables are declared. Failing
         * that, a join predicate goes right under the join-pushing flags, or is merged into the
         * join condition in multi-source mode; otherwise the select is rebuilt above this join.
         */
        private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            boolean joinIsPushed = false;
            // isJoin comes from AlgebraUtil.isJoin for this operator and the expression variables.
            boolean isJoin = AlgebraUtil.isJoin(operator, expressionVariables);
            if (gotoLeftSubTree(operator)) {
                operator.getLeftChild().accept(this);
                if (substitute != null) {
                    operator.setLeftChild(substitute);
                    substitute = null;
                }
            } else if (gotoRightSubTree(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
            } else if (isJoin &&
                       rpc.tryToPushJoin) {
                // tryToPushJoin sends a join predicate into the right child even though it reads
                // left variables; joinIsPushed records whether it got there.
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
                joinIsPushed = isPushed;
            } else if (isJoin &&
                       rpc.tryToPushJoinForSql &&
                       gotoRightSubTreeWithJoinForSql(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
                joinIsPushed = isPushed;
            } else if (rpc.tryToPushXSelectForStream &&
                       gotoRightSubTreeWithJoinForSql(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
                joinIsPushed = isPushed;
            } else if (!rpc.singleSourceOnly && isJoin) {
                // Multi-source join predicate: ANDed with an existing condition, or set as the
                // condition.
                if (operator.getExpression() != null) {
                    // combine the select expression with the existing join condition
                    AndExpr andExpr = new AndExpr(operator.getExpression(), expression);
                    operator.setExpression(andExpr);
                } else {
                    operator.setExpression(expression);
                }
                operator.calculateVariables();
                isPushed = true;
                // Variables are recomputed above only when the join reads outside variables.
                if (!operator.getAllExternalVariables().isEmpty()) {
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            } else {
                if (operator != startToPushAt) {
                    addXSelect(operator);
                }
            }
            // A predicate pushed into the right child of an XJoin makes that child read left
            // variables, so the join is rebuilt as an XDJoin.
            if (joinIsPushed && operator.getOperatorKind() == XOperator.XJOIN) {
                substitute = RewritePushOperators.createXDJoinVarQfyCal((XJoin)operator, rpc.algebra);
                recalculateVariablesFlags.setRecalculateAllVariables();
            } else if (recalculateVariablesFlags.isSet() && substitute == null) {
                // The join was changed in place; its variables and quantifiers are updated here.
                operator.calculateVariables();
                operator.calculateQuantifiers(rpc.algebra);
            }
        }

        /**
         * Builds a select with the original expression, expression info, push-allowed mark and 01
         * filter over child, and runs RewriteAddSourceInfo on it with the value 2.
         */
        private void addXSelect(XOperator child) throws XQueryException {
            assert expression != null;
            assert expressionVariables != null;
            assert rpc != null;
            assert xselect != null;
            assert !isPushed;
            assert substitute == null;

            newXSelect = AlgebraUtil.createXSelectVarQfyCal(expression, child,
                                                            xselect.getExprInfo(),
                                                            rpc.algebra);
            newXSelect.setPushAllowed(xselect.isPushAllowed());
            newXSelect.set01Filter(xselect.is01Filter());
            RewriteAddSourceInfo rewrite = new RewriteAddSourceInfo();
            int algorithm = 2;
            substitute = rewrite.rewriteAt(rpc.algebraPrepareContext, rpc.algebra,
                                           newXSelect, rpc.variableToSourceMapping,
                                           algorithm);
            isPushed = true;
            // When child neither declares nor reads every expression variable, all variables above
            // are recalculated.
            Set<String> variables = RewritePushOperators.getAllDeclaredAndExternalVariables(child);
            if (!variables.containsAll(expressionVariables)) {
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Goes left when the expression reads no variables, when neither side declares any of
         * them, or when only the left side declares them. Example: vars {$a}, left {$a}, right
         * {$b} gives true; right {$a} gives false.
         */
        private boolean gotoLeftSubTree(XJoinOperator operator) throws XQueryException {
            if (expressionVariables.isEmpty()) {
                return true;
            }
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            // Variables declared by neither side come from outside the join, so the select can go
            // down the left.
            if (SetUtility.intersectIsEmpty(allLeftDeclaredVariables, expressionVariables) &&
                SetUtility.intersectIsEmpty(allRightDeclaredVariables, expressionVariables)) {
                return true;
            }
            if (SetUtility.intersectIsEmpty(allLeftDeclaredVariables, expressionVariables)) {
                return false;
            }
            if (!SetUtility.intersectIsEmpty(expressionVariables, allRightDeclaredVariables)) {
                return false;
            }
            return true;
        }

        /**
         * Goes right only when the right side declares some expression variables and the left side
         * declares none; gotoLeftSubTree has already handled the empty set.
         */
        private boolean gotoRightSubTree(XJoinOperator operator) throws XQueryException {
            assert !expressionVariables.isEmpty();
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (SetUtility.intersectIsEmpty(expressionVariables, allRightDeclaredVariables)) {
                // no expression variable is declared in the right sub tree
                return false;
            }
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(expressionVariables, allLeftDeclaredVariables)) {
                // some expression variable is declared in the left sub tree
                return false;
            }
            return true;
        }

        /**
         * Right descent for SQL join pushing or the stream pass: a stream right child that is not
         * a directory refuses in the SQL pass, and a file right child takes only equality
         * predicates.
         */
        private boolean gotoRightSubTreeWithJoinForSql(XJoinOperator operator)
                                                       throws XQueryException {
            assert operator != null;
            assert rpc.tryToPushJoinForSql || rpc.tryToPushXSelectForStream;

            SourceId sourceId = SourceId.getCommonSourceId(rpc.algebraPrepareContext,
                                                           operator.getRightChild());
            if (sourceId.isStream() &&
                !sourceId.getStreamInfo().isDir() &&
                rpc.tryToPushJoinForSql) {
                return false;
            } else if (sourceId.isFile() &&
                       !ExprUtil.isValueComparisonEQ(expression) &&
                       !ExprUtil.isGeneralComparisonEQUAL(expression)) {
                // only equality predicates are pushed into file sources
                return false;
            }
            return true;
        }
    }

    /*
     * Case: pushXSort(xsort, startToPushAt)
     */
    private static class RewritePushXSortVisitor extends AlgebraPreOrderSubstituteVisitor {
        /**
         * Moves a sort into the side of a join that declares its key variables, and rebuilds it
         * above the operator where descent stops.
         */
        private boolean isPushed = false;
        private XOperator startToPushAt = null;
        private XSort xsort = null;
        private RewritePushContext rpc = null;

        /**
         * Requires a fresh instance; returns the substitute, or the start operator unchanged when
         * nothing moved.
         */
        private XOperator push(XSort xsort, XOperator startToPushAt,
                               RewritePushContext rpc) throws XQueryException {
            assert this.xsort == null;
            assert this.startToPushAt == null;
            assert this.rpc == null;

            this.xsort = xsort;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            this.startToPushAt.accept(this);
            if (substitute != null) {
                assert isPushed;
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }

        private boolean isPushed() {
            return isPushed;
        }

        @Override
        public void visit(XDeclare operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            assert false;
        }
    
        @Override
        public void visit(XEvery operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        /**
         * Lets, XProjects, renames and windows stop the sort; the sort is rebuilt above them
         * unless they are the start.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert startToPushAt != null;
            assert rpc != null;
            assert xsort != null;

            if (operator != startToPushAt) {
                addXSort(operator);
            }
        }

        @Override
        public void visit(XProject operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert startToPushAt != null;
            assert rpc != null;
            assert xsort != null;

            if (operator != startToPushAt) {
                addXSort(operator);
            }
        }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XRename operator) throws XQueryException {
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert startToPushAt != null;
            assert rpc != null;
            assert xsort != null;

            if (operator != startToPushAt) {
                addXSort(operator);
            }
        }

        @Override
        public void visit(XSelect operator) throws XQueryException {
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert startToPushAt != null;
            assert rpc != null;
            assert xsort != null;

            // Selects are walked through only in single-source checked passes; otherwise the sort
            // is rebuilt above them.
            if (rpc.singleSourceOnly && rpc.checkSupportedBySource) {
                super.visit(operator);
            } else if (operator != startToPushAt) {
                addXSort(operator);
            }
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            assert false;
        }

        /**
         * Another sort stops the push; when it is the start, nothing is pushed.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            if (operator != startToPushAt) {
                addXSort(operator);
            }
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XWindow operator) throws XQueryException {
            assert !isPushed;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert startToPushAt != null;
            assert rpc != null;
            assert xsort != null;

            if (operator != startToPushAt) {
                addXSort(operator);
            }
        }

        /**
         * Joins with a condition stop the sort in multi-source mode; otherwise it follows its key
         * variables left or right. The join's variables are recomputed when flagged.
         */
        private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
            if (operator.getExpression() != null &&
                !rpc.singleSourceOnly) {
                if (operator != startToPushAt) {
                    addXSort(operator);
                }
            } else if (gotoLeftSubTree(operator)) {
                operator.getLeftChild().accept(this);
                if (substitute != null) {
                    operator.setLeftChild(substitute);
                    substitute = null;
                }
            } else if (gotoRightSubTree(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
            } else {
                if (operator != startToPushAt) {
                    addXSort(operator);
                }
            }
            if (recalculateVariablesFlags.isSet()) {
                operator.calculateVariables();
            }
        }

        /**
         * Goes left when only the left side declares sort key variables.
         */
        private boolean gotoLeftSubTree(XJoinOperator operator) throws XQueryException {
            Set<String> expressionVariables = xsort.getExpressionVariables();
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(expressionVariables, allLeftDeclaredVariables) &&
                SetUtility.intersectIsEmpty(expressionVariables, allRightDeclaredVariables)) {
                return true;
            }
            return false;
        }

        /**
         * Goes right only when the left child yields at most one item (ONE or ZERO_OR_ONE) and
         * only the right side declares sort key variables.
         */
        private boolean gotoRightSubTree(XJoinOperator operator) throws XQueryException {
            assert operator != null;
            assert operator.quantifierIsSet();

            int quantifierLeftChild = operator.getLeftChild().getQuantifier();
            if (quantifierLeftChild != Quantifier.ONE &&
                quantifierLeftChild != Quantifier.ZERO_OR_ONE) {
                return false;
            }
            Set<String> expressionVariables = xsort.getExpressionVariables();
            Set<String> allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(allRightDeclaredVariables, expressionVariables) &&
                SetUtility.intersectIsEmpty(allLeftDeclaredVariables, expressionVariables)) {
                return true;
            }
            return false;
        }

        /**
         * Rebuilds the sort over child, runs RewriteAddSourceInfo on it with the value 2, and
         * marks all variables for recalculation when child does not cover the key variables.
         */
        private void addXSort(XOperator child) throws XQueryException {
            assert startToPushAt != null;
            assert xsort != null;
            assert !isPushed;
            assert substitute == null;

            XSort xsort = AlgebraUtil.createXSortVarQfyCal(this.xsort.getExpression(),
                                                           child,
                                                           rpc.algebra);
            RewriteAddSourceInfo rewrite = new RewriteAddSourceInfo();
            int algorithm = 2;
            substitute = rewrite.rewriteAt(rpc.algebraPrepareContext, rpc.algebra,
                                           xsort, rpc.variableToSourceMapping,
                                           algorithm);
            isPushed = true;
            Set<String> variables = RewritePushOperators.getAllDeclaredAndExternalVariables(child);
            if (!variables.containsAll(this.xsort.getExpressionVariables())) {
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }
    }

    /*
     * Case: pushXProject(xproject, startToPushAt)
     */
    private static class RewritePushXProjectVisitor extends AlgebraPreOrderSubstituteVisitor {
        /**
         * Searches the left child of a join for XProjects whose source matches the moved XProject,
         * and joins the XProject next to them. The kind of each join above is then corrected
         * between XJoin and XDJoin.
         */
        private boolean isPushed = false;
        private XOperator startToPushAt = null;
        private XProject xproject = null;
        /**
         * Reused for each join to test whether its subtree is made only of XProjects; its sourceId
         * then holds the first one's source.
         */
        private AlgebraIsAllXProjectVisitor isAllXProjectVisitor;
        private RewritePushContext rpc = null;

        private XOperator push(XProject xproject, XOperator startToPushAt,
                               RewritePushContext rpc) throws XQueryException {
            assert xproject != null;
            assert xproject.getSourceInfo() != null;
            assert startToPushAt != null;
            assert rpc != null;
            assert this.xproject == null;
            assert this.startToPushAt == null;
            assert this.rpc == null;

            this.xproject = xproject;
            this.startToPushAt = startToPushAt;
            this.rpc = rpc;
            isAllXProjectVisitor = new AlgebraIsAllXProjectVisitor();
            this.startToPushAt.accept(this);
            if (substitute != null) {
                assert isPushed;
                return substitute;
            } else {
                return this.startToPushAt;
            }
        }


        @Override
        public void visit(XDJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            assert false;
        }
    
        @Override
        public void visit(XEvery operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        /**
         * Lets, renames, selects and windows end the search with no push.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
        }

        /**
         * A source-bound XProject whose source matches is joined with the moved XProject; one of
         * another source ends the search; one without source info is walked through.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            SourceInfo sourceInfo = operator.getSourceInfo();
            if (sourceInfo != null &&
                RewritePushOperators.isEqualOrFileBuiltin(sourceInfo.getSourceId(),
                                                          xproject.getSourceInfo().getSourceId())) {
                addXJoinOperator(operator);
            } else if (sourceInfo == null) {
                super.visit(operator);
            }
       }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            assert false;
       }

        @Override
        public void visit(XRename operator) throws XQueryException {
        }

        @Override
        public void visit(XSelect operator) throws XQueryException {
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            assert false;
        }

        /**
         * Sorts are walked through unless the moved XProject is a SQL update.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            if (xproject.getSourceInfo().isSqlUpdate()) {
                return;
            }
            super.visit(operator);
        }
    
        @Override
        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XWindow operator) throws XQueryException {
        }

        /**
         * A join whose subtree is all XProjects is a stop point. Otherwise the right child is
         * tried first, then the left if nothing was pushed.
         */
        private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
           
            assert isAllXProjectVisitor != null;

            boolean isAllXProject = isAllXProjectVisitor.isAllXProject(operator);
            boolean stopAtOperator = isAllXProject;
            if (!stopAtOperator && gotoRightSubTree(operator)) {
                operator.getRightChild().accept(this);
                if (substitute != null) {
                    operator.setRightChild(substitute);
                    substitute = null;
                }
            }
            if (!stopAtOperator && !isPushed && gotoLeftSubTree(operator)) {
                operator.getLeftChild().accept(this);
                if (substitute != null) {
                    operator.setLeftChild(substitute);
                    substitute = null;
                }
            }
            // The moved XProject is joined above an all-XProject subtree when its first source
            // matches and it is not the start.
            if (stopAtOperator &&
                operator != startToPushAt &&
                RewritePushOperators.isEqualOrFileBuiltin(isAllXProjectVisitor.sourceId, xproject.getSourceInfo().getSourceId())) {
                addXJoinOperator(operator);
            }
            else if (recalculateVariablesFlags.isSet()) {
                // After a change, an XDJoin whose right side no longer reads left variables
                // becomes an XJoin, and an XJoin whose right side now does becomes an XDJoin;
                // otherwise only variables are recomputed.
                if (operator.getOperatorKind() == XOperator.XDJOIN &&
                    SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(),
                                                operator.getAllRightExternalVariables())) {
                    // cross product
                    substitute = RewritePushOperators.createXJoinVarQfyCal((XDJoin)operator, rpc.algebra);
                } else if (operator.getOperatorKind() == XOperator.XJOIN &&
                           !SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(),
                                                operator.getAllRightExternalVariables())) {
                    // dependent join
                    substitute = RewritePushOperators.createXDJoinVarQfyCal((XJoin)operator, rpc.algebra);
                } else {
                    operator.calculateVariables();
                }
            }
        }

        /**
         * Refuses left descent for scope-sensitive projects, and for non-SQL projects at a
         * dependent join or a join condition. It also refuses when quantifiers conflict, or when
         * the project reads right variables.
         */
        private boolean gotoLeftSubTree(XJoinOperator operator) throws XQueryException {
            assert operator != null;

            if (xproject.getSourceInfo().isScopeSensitive()) {
                return false;
            }
            if (!xproject.getSourceInfo().getSourceId().isSql() &&
                operator.getOperatorKind() == XOperator.XDJOIN) {
                // non-sql xprojects are not moved into the left child of a dependent join
                return false;
            }
            if (!xproject.getSourceInfo().getSourceId().isSql() &&
                operator.getExpression() != null) {
                // non-sql xprojects are not moved through a join condition
                return false;
            }
            // A project that may yield many is refused when the right child may also yield many or
            // has a stream source.
            int quantifier = xproject.getQuantifier();
            int quantifierRightChild = operator.getRightChild().getQuantifier();
            if (quantifier == Quantifier.ONE_OR_MORE ||
                quantifier == Quantifier.ZERO_OR_MORE) {
                if (quantifierRightChild == Quantifier.ONE_OR_MORE ||
                    quantifierRightChild == Quantifier.ZERO_OR_MORE) {
                    return false;
                }
                if (rpc.algebra.getNrOfStreamSources() > 0 &&
                    RewritePushOperators.hasStreamSource(operator.getRightChild(), rpc.algebraPrepareContext)) {
                    // not moved when the right sub tree has a stream source
                    return false;
                }
            }
            Set<String> allRightDeclaredVariables = operator.getAllRightDeclaredVariables();
            if (!SetUtility.intersectIsEmpty(allRightDeclaredVariables, xproject.getAllExternalVariables())) {
                // xproject depends on variables of the right child
                return false;
            }
            return true;
        }

        /**
         * Refuses right descent through a join condition for scope-sensitive projects and for
         * non-SQL projects.
         */
        private boolean gotoRightSubTree(XJoinOperator operator) throws XQueryException {
            assert operator != null;

            if (operator.getExpression() != null &&
               AlgebraUtil.isScopeSensitive(xproject)) {
                return false;
            }
            if (!xproject.getSourceInfo().getSourceId().isSql() &&
                operator.getExpression() != null) {
                // non-sql xprojects are not moved through a join condition
                return false;
            }
            return true;
        }

        /**
         * Joins leftChild with the moved XProject itself as right child, then runs
         * RewriteAddSourceInfo with the value 2.
         */
        private void addXJoinOperator(XOperator leftChild) throws XQueryException{
            assert leftChild != null;

            XJoinOperator operator = AlgebraUtil.createXJoinOperatorVarQfyCal(leftChild,
                                                                              xproject,
                                                                              rpc.algebra);
            RewriteAddSourceInfo rewrite = new RewriteAddSourceInfo();
            int algorithm = 2;
            substitute = rewrite.rewriteAt(rpc.algebraPrepareContext, rpc.algebra,
                                           operator, rpc.variableToSourceMapping,
                                           algorithm);
            isPushed = true;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
   }

    private static class RewritePushInFlowerVisitor extends AlgebraPreOrderSubstituteVisitor {
        /**
         * Pushes an fn:data let into the body of the let that defines its input. Each return
         * branch (through XIf and XSequence) gets its own fn:data let, and the result is rebound
         * to the pushed let's target variable.
         */
        private XDJoin xdjoin;
        private Expression expression;
        private RewritePushContext rpc;
        private boolean isPushed;
        private SourceId sourceId;
        private SourceId sourceIdVariables;

        /**
         * The dependent join's right child must be an XLet over an XEvaluate; visit(XLet) takes
         * its target variable and expression.
         */
        private XOperator push(XDJoin xdjoin, XLet startToPushAt, SourceId sourceId, SourceId sourceIdVariables,
                               RewritePushContext rpc) throws XQueryException {
            assert xdjoin != null;
            assert startToPushAt != null;
            assert rpc != null;

            this.xdjoin = xdjoin;
            this.rpc = rpc;
            isPushed = false;
            this.sourceId = sourceId;
            this.sourceIdVariables = sourceIdVariables;
            startToPushAt.accept(this);
            if (substitute != null) {
                assert isPushed;
                return substitute;
            } else {
                return startToPushAt;
            }
        }

        private boolean isPushed() {
            return isPushed;
        }

        /**
         * The result keeps the pushed let's target variable, so users above need no change.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            assert substitute == null;
            // isPushAllowed checks the types and single use before the body is rewritten.
            if (isPushAllowed(operator, xdjoin)) {
                XLet xletToPush = (XLet)xdjoin.getRightChild();
                String targetVariableXLetToPush = xletToPush.getTargetVariable();
                XEvaluate xevaluate = (XEvaluate)xletToPush.getChild();
                expression = xevaluate.getExpression();
                // The body is visited: an XReturn yields a substitute, while XIf and XSequence are
                // changed in place and leave substitute null.
                operator.getChild().accept(this);
                if (substitute != null) {
                    assert substitute.getOperatorKind() == XOperator.XRETURN;
                    // maintain return operator at top of 'subtree'
                    String sourceVariable = ((XReturn)substitute).getTargetVariable();
                    // The rewritten return stays at the top, wrapped in a let that binds the
                    // pushed target variable.
                    XLet xlet = AlgebraUtil.createXLetVarQfyCal(sourceVariable,
                                                                targetVariableXLetToPush,
                                                                substitute,
                                                                rpc.algebra);
                    // The loop-invariant mark of the original let is carried over to its
                    // replacement.
                    if (operator.isLoopInvariant()) {
                        xlet.setLoopInvariant(true);
                    }
                    substitute = xlet;
                } else {
                    // For XIf and XSequence bodies, the original let is rebound to the pushed
                    // target variable.
                    substitute = AlgebraUtil.createXLetVarQfyCal(operator,
                                                                 targetVariableXLetToPush,
                                                                 rpc.algebra);
                }
                isPushed = true;
            }
        }

        /**
         * Both branches must be an XReturn or an XProject; each is replaced by its rewritten
         * version.
         */
        @Override
        public void visit(XIf operator) throws XQueryException {
            XOperator thenChild = operator.getThenChild();
            handleChild(thenChild);
            assert substitute != null;
            operator.setThenChild(substitute);
            substitute = null;
            XOperator elseChild = operator.getElseChild();
            handleChild(elseChild);
            assert substitute != null;
            operator.setElseChild(substitute);
            substitute = null;
        }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            addXLetXEvaluate(operator);
        }

        /**
         * Every member of the sequence is rewritten and put back at its index.
         */
        @Override
        public void visit(XSequence operator) throws XQueryException {
            int size = operator.size();
            for (int i = 0; i < size; i++) {
                XOperator child = operator.getChild(i);
                handleChild(child);
                assert substitute != null;
                operator.setChild(i, substitute);
                substitute = null;
            }
        }

        /**
         * Allowed only for an untyped let whose body is an XSequence, XIf or XReturn, when the
         * pushed subtree is an fn:data let that reads this let's variable and that variable is
         * used exactly once.
         */
        private boolean isPushAllowed(XLet xlet, XDJoin xdjoin) {
            assert xlet != null;
            assert xdjoin != null;
            assert xdjoin.getExpression() == null;

            // The xlet must be untyped, its child one of the accepted operator kinds,
            // and the right child of the xdjoin an fn:data evaluation of a variable.
            if (!xlet.hasTypeDeclaration() &&
                (xlet.getChild().getOperatorKind() == XOperator.XSEQUENCE ||
                 xlet.getChild().getOperatorKind() == XOperator.XIF ||
                 (xlet.getChild().getOperatorKind() == XOperator.XRETURN))&&
                AlgebraUtil.isXLetXEvaluateWithFnDataVarName(xdjoin.getRightChild())) {
                String variable = xlet.getTargetVariable();
                // the xlet variable must be used by the xdjoin and used only once
                if (xdjoin.getAllRightExternalVariables().contains(variable) &&
                    rpc.allVariablesUsedOnce.contains(variable)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An XReturn is visited; an XProject is wrapped directly. Either way a substitute must
         * result.
         */
        private void handleChild(XOperator child) throws XQueryException {
            assert child != null;
            assert child.getOperatorKind() == XOperator.XRETURN ||
                   child.getOperatorKind() == XOperator.XPROJECT;
            assert substitute == null;

            if (child.getOperatorKind() == XOperator.XRETURN) {
                child.accept(this);
            } else {
                addXLetXEvaluate((XProject)child);
            }
            assert substitute != null;
        }

        /**
         * Renames the single variable reference in the fn:data expression and gives it the new
         * type.
         */
        private boolean replaceVarName(Expression expression, String variable,
                                       XQType xqtype) throws XQueryException {
            assert expression != null;
            assert ExprUtil.isFnData(expression);
            assert variable != null;
            assert xqtype != null;

            ExprReplaceVarNameVisitor visitor = new ExprReplaceVarNameVisitor();
            boolean isReplaced = visitor.replace(expression, variable, xqtype);
            return isReplaced;
        }

        /**
         * Points the fn:data expression at sourceVariable, types the call with the fn_data type of
         * xqtype, and binds it to targetVariable.
         */
        private XLet createXLetXEvaluate(Expression expression,
                                         String sourceVariable,
                                         String targetVariable,
                                         XQType xqtype) throws XQueryException {
            assert expression != null;
            assert ExprUtil.isFnData(expression);
            assert sourceVariable != null;
            assert targetVariable != null;
            assert sourceVariable != targetVariable;

            boolean isReplaced = replaceVarName(expression, sourceVariable, xqtype);
            assert isReplaced;
            // The call's result type is derived from the input type through the type visitor.
            XQType xqtypeFunctionCall = rpc.algebraPrepareContext.getTypeVisitor().fn_data(xqtype);
            expression.setXQType(xqtypeFunctionCall);
            XLet xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(targetVariable, expression,
                                                         rpc.algebraPrepareContext.getAlgebraVarNameGenerator(),
                                                         rpc.algebra);

            return xlet;
        }

        /**
         * Applies fn:data inside a return branch: binds a fresh variable to fn:data of the
         * returned variable, then tries to push that new dependent join further.
         */
        private void addXLetXEvaluate(XReturn operator) throws XQueryException {
            assert operator != null;
            assert substitute == null;
            
            String targetVariable = operator.getTargetVariable();
            XQType xqtype = AlgebraGetXQTypeVariable.getXQTypeVariable(operator.getChild(), targetVariable);
            // Each branch gets a fresh variable, so the branches do not share one.
            String variable = rpc.algebraPrepareContext.getAlgebraVarNameGenerator().newVarName();
            // clone for rewrite of fn:data in expression.
            XLet xlet = createXLetXEvaluate(expression.cloneExpression(), targetVariable, variable, xqtype);
            // The return's child supplies the variable that the new fn:data let reads.
            XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(operator.getChild(), xlet, rpc.algebra);
            RewritePushXDJoinVisitor visitor = new RewritePushXDJoinVisitor();
            XOperator root = visitor.push(xdjoin, xdjoin.getLeftChild(), sourceId, sourceIdVariables, rpc);
            // Whether or not the push moved anything, the branch returns the fresh variable.
            if (visitor.isPushed()) {
                substitute = AlgebraUtil.createXReturnVarQfyCal(variable, root, xlet.getXQTypeTargetVariable());
            } else {
                substitute = AlgebraUtil.createXReturnVarQfyCal(variable, xdjoin, xlet.getXQTypeTargetVariable());
            }
            updateRpc(variable);
        }

        /**
         * Applies fn:data to an XProject branch: its one declared variable is renamed to a fresh
         * name, then fn:data of it is bound to a second fresh name and returned.
         */
        private void addXLetXEvaluate(XProject operator) throws XQueryException {
            assert operator != null;
            assert operator.getSourceInfo() != null;
            assert operator.getAllDeclaredVariables().size() == 1;
            assert substitute == null;
            
            String targetVariable = (String) operator.getAllDeclaredVariables().iterator().next();
            XQType xqtype = operator.getXQTypeVariable(targetVariable);
            String sourceVariable = targetVariable;
            String variable = rpc.algebraPrepareContext.getAlgebraVarNameGenerator().newVarName();
            // The rename puts the XProject's variable under a new name, which the fn:data let then
            // reads.
            XRename xrename = AlgebraUtil.createXRenameVarQfyCal(sourceVariable, variable, operator, rpc.algebra);
            sourceVariable = variable;
            variable = rpc.algebraPrepareContext.getAlgebraVarNameGenerator().newVarName();
            // clone for rewrite of fn:data in expression.
            XLet xlet = createXLetXEvaluate(expression.cloneExpression(), sourceVariable, variable, xqtype);
            XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(xrename, xlet, rpc.algebra);
            substitute = AlgebraUtil.createXReturnVarQfyCal(variable, xdjoin, xlet.getXQTypeTargetVariable());
            updateRpc(variable);
        }

        /**
         * Marks a fresh variable as used once; the assertion requires that it was not there
         * before.
         */
        private void updateRpc(String variable) {
            assert variable != null;
            
            boolean isAdded = rpc.allVariablesUsedOnce.add(variable);
            assert isAdded;
        }
    }

    private static class AlgebraGetAllVariablesUsedInSelectVisitor extends AlgebraPostOrderVisitor {
        /**
         * Each override records before calling super.visit. Select expressions and join conditions
         * add their variables. A let or rename whose target is already recorded adds the variables
         * it reads. Example: a select on $b over let $b := f($a) records $a.
         */
        private Set<String> allVariablesUsedInSelect;

        private Set<String> getAllVariablesUsedInSelect(XOperator operator) throws XQueryException {
            assert operator != null;
            stopAtLabeledSubtree = true;
            allVariablesUsedInSelect = new HashSet<String>();
            operator.accept(this);
            return allVariablesUsedInSelect;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            if (operator.getExpression() != null) {
                allVariablesUsedInSelect.addAll(operator.getExpressionVariables());
            }
            super.visit(operator);
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            if (operator.getExpression() != null) {
                allVariablesUsedInSelect.addAll(operator.getExpressionVariables());
            }
            super.visit(operator);
        }

        @Override
        public void visit(XLet operator) throws XQueryException {
            if (allVariablesUsedInSelect.contains(operator.getTargetVariable())) {
                allVariablesUsedInSelect.addAll(operator.getAllExternalVariables());
            }
            super.visit(operator);
        }

        @Override
        public void visit(XRename operator) throws XQueryException {
            if (allVariablesUsedInSelect.contains(operator.getTargetVariable())) {
                allVariablesUsedInSelect.addAll(operator.getAllExternalVariables());
            }
            super.visit(operator);
        }

        @Override
        public void visit(XSelect operator) throws XQueryException {
            allVariablesUsedInSelect.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }
    }

    private static class AlgebraGetAllVariablesUsedInXFunctionVisitor extends AlgebraPostOrderVisitor {
        /**
         * XFunctions that are SQL adapter extensions add their expression variables, and the let
         * and rename closure works as in the select collector.
         */
        private Set<String> allVariablesUsedInXFunction;

        private Set<String> getAllVariablesUsedInXFunction(XOperator operator) 
                                                           throws XQueryException {
            assert operator != null;
            stopAtLabeledSubtree = true;
            allVariablesUsedInXFunction = new HashSet<String>();
            operator.accept(this);
            return allVariablesUsedInXFunction;
        }

        @Override
        public void visit(XFunction operator) throws XQueryException {
            if (operator.isSqlAdapterExtension()) {
                allVariablesUsedInXFunction.addAll(operator.getExpressionVariables());
            }
            super.visit(operator);
        }

        @Override
        public void visit(XLet operator) throws XQueryException {
            if (allVariablesUsedInXFunction.contains(operator.getTargetVariable())) {
                allVariablesUsedInXFunction.addAll(operator.getAllExternalVariables());
            }
            super.visit(operator);
        }

        @Override
        public void visit(XRename operator) throws XQueryException {
            if (allVariablesUsedInXFunction.contains(operator.getTargetVariable())) {
                allVariablesUsedInXFunction.addAll(operator.getAllExternalVariables());
            }
            super.visit(operator);
        }
    }

    private static class ExprReplaceVarNameVisitor extends ExprAllVisitor {
        /**
         * Renames a VarName expression in place. The assertion in visit expects exactly one
         * VarName in the expression.
         */
        private QName newQName;
        private boolean isReplaced;
        private XQType xqtype;

        private boolean replace(Expression expression, String newVarName,
                                XQType xqtype) throws XQueryException {
            assert expression != null;
            assert ExprUtil.isFnData(expression);
            assert newVarName.length() > 0;

            isReplaced = false;
            newQName = new QName(newVarName);
            this.xqtype = xqtype;
            expression.accept(this);
            return isReplaced;
        }

        /**
         * Replaces the name with a copy of the new QName, sets the type, and drops the link to the
         * variable's declaration.
         */
        @Override
        public void visit(VarName expression) throws XQueryException {
            assert !isReplaced;

            QName qname = expression.getName();
            String localPart = qname.getLocalPart();
            // The new name must differ from the old local name.
            assert newQName.getLocalPart().compareTo(localPart) != 0;
            expression.setName(newQName.cloneQName());
            expression.setXQType(xqtype);
            expression.setVariableDeclaration(null);
            isReplaced = true;
        }
    }

    private static class AlgebraIsAllXProjectVisitor extends AlgebraPreOrderVisitor {
        /**
         * True when the subtree under joins has only source-bound XProjects, each matching the
         * first one's source; lets, renames and windows give false.
         */
        private SourceId sourceId;
        private boolean isAllXProject;

        private boolean isAllXProject(XOperator root) throws XQueryException {
            assert root != null;

            isAllXProject = true;
            sourceId = SourceId.SOURCEID_NONE;
            root.accept(this);
            return isAllXProject;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            assert isAllXProject;

            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            assert isAllXProject;

            visitXJoinOperator(operator);
        }

        @Override
        public void visit(XLet operator) throws XQueryException {
            assert isAllXProject;

            isAllXProject = false;
        }

        /**
         * The first XProject fixes sourceId; later ones are compared with it through
         * isEqualOrFileBuiltin.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert isAllXProject;

            if (sourceId == SourceId.SOURCEID_NONE) {
                sourceId = operator.getSourceInfo().getSourceId();
            } else {
                isAllXProject = RewritePushOperators.isEqualOrFileBuiltin(sourceId,
                                                                          operator.getSourceInfo().getSourceId());
            }
        }

        @Override
        public void visit(XRename operator) throws XQueryException {
            assert isAllXProject;

            isAllXProject = false;
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XWindow operator) throws XQueryException {
            assert isAllXProject;

            isAllXProject = false;
        }

        /**
         * The right child is skipped once the left child has given false.
         */
        private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
            operator.getLeftChild().accept(this);
            if (isAllXProject) {
                operator.getRightChild().accept(this);
            }
        }
    }

    private static class AlgebraHasSqlUpdateVisitor extends AlgebraPreOrderVisitor {
        /**
         * Stops at the first SQL update: the right side of a join is skipped once one is found.
         */
        private AlgebraPrepareContext algebraPrepareContext;
        private boolean hasSqlUpdate;

        private boolean hasSqlUpdate(XOperator root, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
            assert root != null;
            assert algebraPrepareContext != null;
            this.algebraPrepareContext = algebraPrepareContext;
            hasSqlUpdate = false;
            root.accept(this);
            return hasSqlUpdate;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            operator.getLeftChild().accept(this);
            if (!hasSqlUpdate) {
                operator.getRightChild().accept(this);
            }
        }

        @Override
        public void visit(XFunction operator) throws XQueryException {
            if (!hasSqlUpdate) {
            	hasSqlUpdate = AlgebraUtil.isSqlUpdate(operator, algebraPrepareContext);
            }
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            operator.getLeftChild().accept(this);
            if (!hasSqlUpdate) {
                operator.getRightChild().accept(this);
            }
        }
    }

    private static class AlgebraHasStreamSourceVisitor extends AlgebraPreOrderVisitor {
        /**
         * Stops at the first stream XSource: the right side of a join is skipped once one is
         * found.
         */
        private boolean hasStreamSource;

        private boolean hasStreamSource(XOperator root, 
                                        AlgebraPrepareContext algebraPrepareContext)
                                        throws XQueryException {
            assert root != null;
            assert algebraPrepareContext != null;

            hasStreamSource = false;
            root.accept(this);
            return hasStreamSource;
        }

        @Override
        public void visit(XDJoin operator) throws XQueryException {
            operator.getLeftChild().accept(this);
            if (!hasStreamSource) {
                operator.getRightChild().accept(this);
            }
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            operator.getLeftChild().accept(this);
            if (!hasStreamSource) {
                operator.getRightChild().accept(this);
            }
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            if (!hasStreamSource) {
                SourceId sourceId = operator.getSourceId();
                hasStreamSource = sourceId.isStream();
            }
        }
    }
}
