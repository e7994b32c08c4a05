/*
 * Renders a physical execution plan as readable text for the log: a header with the plan's name
 * and its variable tables, followed by a tree of its operators. GetString writes the header, then
 * builds a serializer holding the title, whose serialize call creates a fresh TreeSerializer and
 * starts a depth-first visitor walk at the plan root. Each visit method gathers the operator's
 * properties into a sorted map, opens a node with them, visits the operator's children so their
 * nodes nest inside, and closes the node. The visit methods share the treeSerializer field, so
 * they must run inside a serialize call, which sets it first.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.ExceptionUtility;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The constructor is private, so instances are created only by GetString, and outside code reaches
 * this class through the static Log and GetString helpers.
 */
public class ExecutionPlanSerializer implements ExecutionPlanVisitor {

    //== Static ===============================================================

    private static String EOL = System.getProperty("line.separator");

    /**
     * Checks the plan logger's level first, so the whole plan text, including the tree walk, is
     * built only when it will actually be written.
     */
    static void Log(final ExecutionPlanImpl plan, final String title) {
        final Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
        if (logger.isLoggable()) {
            logger.log(GetString(plan, title));
        }
    }

    /**
     * Writes the header sections in a fixed order (name, variable-to-index map, reference counts,
     * variable order) and then appends the operator tree. A failure while walking the tree does
     * not abort the call: the exception's stack trace takes the tree's place, so the header still
     * reaches the log.
     */
    static String GetString(final ExecutionPlanImpl plan, final String title) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(EOL);
        buffer.append("NAME: ");
        buffer.append(plan.getName());
        buffer.append(EOL);
        buffer.append("VARIABLES TO INDICES: ");
        buffer.append(EOL);
        buffer.append(plan.getVariableMapToString());
        buffer.append(EOL);
        buffer.append("VARIABLE REFERENCE COUNTS: ");
        buffer.append(EOL);
        buffer.append(plan.getVariableReferenceCountToString());
        buffer.append(EOL);
        buffer.append("VARIABLE ORDER: ");
        buffer.append(EOL);
        buffer.append(plan.getVariableOrderToString());
        // The serializer carries the title that becomes the label of the tree's root.
        final ExecutionPlanSerializer executionPlanSerializer = new ExecutionPlanSerializer(plan, title);
        try {
            buffer.append(executionPlanSerializer.serialize(plan.getRoot()));
        } catch (final XQueryException e) {
            buffer.append(ExceptionUtility.getStackTrace(e));
        }
        return buffer.toString();
    }

    //== Data Members =========================================================

    private TreeSerializer treeSerializer;

    /**
     * Label passed to beginTree for the root of the tree.
     */
    private String title;

    //== Constructor(s) =======================================================

    private ExecutionPlanSerializer(final ExecutionPlanImpl plan, final String title) {
        this.title = title;
    }

    //== Accessors ============================================================

    public TreeSerializer getTreeSerializer() { return treeSerializer; }

    //== Logging ==============================================================

    private String serialize(final PhysicalOperator physicalOperator) throws XQueryException {
        // A fresh serializer per call keeps output from an earlier call out of this one.
        treeSerializer = new TreeSerializer();
        treeSerializer.beginTree(title);
        // Dispatches to the visit overload for the root's class; every node below it is written
        // during this call, between beginTree and endTree.
        physicalOperator.accept(this);
        treeSerializer.endTree();
        return treeSerializer.getString();
    }

    /**
     * Fallback for the base operator type: writes a leaf with only the variable count and does not
     * descend into any children.
     */
    @Override
    public void visit(final PhysicalOperatorImpl physicalOperator) throws XQueryException {
        // A TreeMap keeps property keys in sorted order, so a given operator lists its properties
        // in the same sequence every time.
        final Map map = new TreeMap();
        logPhysOpProperties(map, physicalOperator);
        treeSerializer.beginNode("Subclass of PhysicalOperatorImpl", map);
        treeSerializer.endNode();
    }

    /**
     * Reaches its child directly through getChild rather than logOneChild; the child's node still
     * nests under this one.
     */
    @Override
    public void visit(final ApplyUpdatesPhysOpImpl applyUpdatesPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, applyUpdatesPhysOp);
        treeSerializer.beginNode("ApplyUpdatesPhysOpImpl", map);
        applyUpdatesPhysOp.getChild().accept(this);
        treeSerializer.endNode();
    }

    /**
     * Records the left-index and batch-index lists as bracketed strings plus the batch size, then
     * writes the left child before the right.
     */
    @Override
    public void visit(final BatchJoinPhysOpImpl batchJoinPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, batchJoinPhysOp);
        logIndices(map, "currentLeftIndices", batchJoinPhysOp.getLeftChildIndices());
        logIndices(map, "batchIndices", batchJoinPhysOp.getBatchIxInCurrent());
        map.put("batchSize", Integer.toString(batchJoinPhysOp.getBatchSize()));
        treeSerializer.beginNode("BatchJoinPhysOpImpl", map);
        logTwoChildren(batchJoinPhysOp);
        treeSerializer.endNode();
    }

    /**
     * A leaf: source, external variables and the logging form of the query are stored as
     * properties, and no child operators are visited.
     */
    @Override
    public void visit(final BatchSourcePhysOpImpl batchSourcePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, batchSourcePhysOp);
        map.put("source", batchSourcePhysOp.getSource());
        logExternalVars(map, batchSourcePhysOp.getExternalVars());
        map.put("expression", batchSourcePhysOp.getQueryForLogging());
        treeSerializer.beginNode("BatchSourcePhysOpImpl", map);
        treeSerializer.endNode();
    }

    /**
     * Same shape as Let, Position, Rename and Return: only the variable count, with the one child
     * nested beneath.
     */
    @Override
    public void visit(final CachePhysOpImpl cachePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, cachePhysOp);
        treeSerializer.beginNode("CachePhysOpImpl", map);
        logOneChild(cachePhysOp);
        treeSerializer.endNode();
    }

    /**
     * A leaf whose only extra property is the index of the function it evaluates.
     */
    @Override
    public void visit(final EvaluateExpressionPhysOpImpl evaluateExpressionPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, evaluateExpressionPhysOp);
        logFunctionIndex(map, evaluateExpressionPhysOp.getFunctionIndex());
        treeSerializer.beginNode("EvaluateExpressionPhysOpImpl", map);
        treeSerializer.endNode();
    }

    /**
     * Shares its layout with the some-quantifier operator; only the node label differs.
     */
    @Override
    public void visit(final EveryQuantifiedExpressionPhysOpImpl everyQuantifiedExpressionPhysOp) throws XQueryException {
        logQuantifiedExpressionPhysOp("EveryQuantifiedExpressionPhysOpImpl", everyQuantifiedExpressionPhysOp);
    }

    /**
     * Uses toString rather than logIndices, so index lists appear without spaces, as in [1,2], and
     * a null list prints as null instead of failing.
     */
    @Override
    public void visit(final FunctionPhysOpImpl functionPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, functionPhysOp);
        map.put("targetExecutionPlanName", functionPhysOp.getTargetExecutionPlanName());
        map.put("sourceIndices", toString(functionPhysOp.getSourceIndices()));
        map.put("targetIndices", toString(functionPhysOp.getTargetIndices()));
        treeSerializer.beginNode("FunctionPhysOpImpl", map);
        treeSerializer.endNode();
    }

    /**
     * The condition's index goes under the functionIx key; the left child is written before the
     * right.
     */
    @Override
    public void visit(final IfPhysOpImpl ifPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, ifPhysOp);
        logFunctionIndex(map, ifPhysOp.getConditionIndex());
        treeSerializer.beginNode("IfPhysOpImpl", map);
        logTwoChildren(ifPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final JoinLetEvaluateExpressionPhysOpImpl joinLetEvaluateExpressionPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, joinLetEvaluateExpressionPhysOp);
        logIndices(map, "childIndices", joinLetEvaluateExpressionPhysOp.getChildIndices());
        logFunctionIndex(map, joinLetEvaluateExpressionPhysOp.getFunctionIndex());
        treeSerializer.beginNode("JoinLetEvaluateExpressionPhysOpImpl", map);
        logOneChild(joinLetEvaluateExpressionPhysOp);
        treeSerializer.endNode();
    }

    /**
     * The expression index is stored twice, under functionIx and tagExpression, so both keys show
     * the same number.
     */
    @Override
    public void visit(final JoinLetTagPhysOpImpl joinLetTagPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, joinLetTagPhysOp);
        logIndices(map, "childIndices", joinLetTagPhysOp.getChildIndices());
        logFunctionIndex(map, joinLetTagPhysOp.getExpressionIndex());
        map.put("tagExpression", Integer.toString(joinLetTagPhysOp.getExpressionIndex()));
        treeSerializer.beginNode("JoinLetTagPhysOpImpl", map);
        logOneChild(joinLetTagPhysOp);
        treeSerializer.endNode();
    }

    /**
     * The source and function index are read from the wrapped SaxonSourcePhysOpImpl, not from this
     * operator itself.
     */
    @Override
    public void visit(JoinSaxonSourcePhysOpImpl joinSaxonSourcePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, joinSaxonSourcePhysOp);
        logIndices(map, "childIndices", joinSaxonSourcePhysOp.getChildIndices());
        logPhysOpProperties(map, joinSaxonSourcePhysOp);
        map.put("source", joinSaxonSourcePhysOp.getSaxonSourcePhysOpImpl().getSource());
        logFunctionIndex(map, joinSaxonSourcePhysOp.getSaxonSourcePhysOpImpl().getFunctionIndex());
        treeSerializer.beginNode("JoinSaxonSourcePhysOpImpl", map);
        logOneChild(joinSaxonSourcePhysOp);
        treeSerializer.endNode();
    }

    /**
     * Left child indices are always listed; the filter index and right child indices appear only
     * when the join has a filter.
     */
    @Override
    public void visit(final JoinPhysOpImpl joinPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, joinPhysOp);
        logIndices(map, "leftChildIndices", joinPhysOp.getLeftChildIndices());
        if (joinPhysOp.hasFilter()) {
            logFunctionIndex(map, joinPhysOp.getFilterIndex());
            logIndices(map, "rightChildIndices", joinPhysOp.getRightChildIndices());
        }
        treeSerializer.beginNode("JoinPhysOpImpl", map);
        logTwoChildren(joinPhysOp);
        treeSerializer.endNode();
    }

    /**
     * Only the current left indices are listed; no filter or right-side indices are recorded for
     * this join.
     */
    @Override
    public void visit(final LeftOuterJoinPhysOpImpl leftOuterJoinPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, leftOuterJoinPhysOp);
        logIndices(map, "currentLeftIndices", leftOuterJoinPhysOp.getCurrentLeftIndices());
        treeSerializer.beginNode("LeftOuterJoinPhysOpImpl", map);
        logTwoChildren(leftOuterJoinPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final LetEvaluateExpressionPhysOpImpl letEvaluateExpressionPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, letEvaluateExpressionPhysOp);
        logFunctionIndex(map, letEvaluateExpressionPhysOp.getFunctionIndex());
        treeSerializer.beginNode("LetEvaluateExpressionPhysOpImpl", map);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final LetPhysOpImpl letPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, letPhysOp);
        treeSerializer.beginNode("LetPhysOpImpl", map);
        logOneChild(letPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final LetReturnPhysOpImpl letReturnPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, letReturnPhysOp);
        final StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        // Wraps the single project index in brackets, so index 3 shows as [3], in the same style
        // as the lists from logIndices.
        buffer.append(letReturnPhysOp.getProjectIndex());
        buffer.append("]");
        map.put("projectIndex", buffer.toString());
        treeSerializer.beginNode("LetReturnPhysOpImpl", map);
        logOneChild(letReturnPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final PositionPhysOpImpl positionPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, positionPhysOp);
        treeSerializer.beginNode("PositionPhysOpImpl", map);
        logOneChild(positionPhysOp);
        treeSerializer.endNode();
    }

    /**
     * Without a filter the node carries only nrVariables; with one, the filter index and both
     * children's index lists are added.
     */
    @Override
    public void visit(final ProductPhysOpImpl productPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, productPhysOp);
        if (productPhysOp.hasFilter()) {
            logFunctionIndex(map, productPhysOp.getFilterIndex());
            logIndices(map, "leftChildIndices", productPhysOp.getLeftChildIndices());
            logIndices(map, "rightChildIndices", productPhysOp.getRightChildIndices());
        }
        treeSerializer.beginNode("ProductPhysOpImpl", map);
        logTwoChildren(productPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final ProjectPhysOpImpl projectPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, projectPhysOp);
        logIndices(map, "ProjectIndices", projectPhysOp.getProjectIndices());
        treeSerializer.beginNode("ProjectPhysOpImpl", map);
        logOneChild(projectPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final RenamePhysOpImpl renamePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, renamePhysOp);
        treeSerializer.beginNode("RenamePhysOpImpl", map);
        logOneChild(renamePhysOp);
        treeSerializer.endNode();
    }

    /**
     * Labels the node with the operator's own name instead of a fixed class name, so different
     * built-in functions stay distinguishable in the tree.
     */
    @Override
    public void visit(final BuiltInFunctionPhysOpImpl builtInFunctionPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, builtInFunctionPhysOp);
        treeSerializer.beginNode(builtInFunctionPhysOp.getName(), map);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final PutExecPhysOpImpl putExecPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, putExecPhysOp);
        treeSerializer.beginNode("PutExecPhysOpImpl", map);
        putExecPhysOp.getChild().accept(this);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final SaxonSourcePhysOpImpl saxonSourcePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, saxonSourcePhysOp);
        map.put("source", saxonSourcePhysOp.getSource());
        logFunctionIndex(map, saxonSourcePhysOp.getFunctionIndex());
        treeSerializer.beginNode("SaxonSourcePhysOpImpl", map);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final SelectPhysOpImpl selectPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, selectPhysOp);
        logIndices(map, "childIndices", selectPhysOp.getChildIndices());
        logFunctionIndex(map, selectPhysOp.getFilterIndex());
        treeSerializer.beginNode("SelectPhysOpImpl", map);
        logOneChild(selectPhysOp);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final SequencePhysOpImpl sequencePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, sequencePhysOp);
        treeSerializer.beginNode("SequencePhysOpImpl", map);
        // Each child is written in array order as a sibling inside this node; an empty array
        // leaves the node with no children.
        final PhysicalOperator[] children = sequencePhysOp.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].accept(this);
        }
        treeSerializer.endNode();
    }

    @Override
    public void visit(final SomeQuantifiedExpressionPhysOpImpl someQuantifiedExpressionPhysOp) throws XQueryException {
        logQuantifiedExpressionPhysOp("SomeQuantifiedExpressionPhysOpImpl", someQuantifiedExpressionPhysOp);
    }

    @Override
    public void visit(final SortPhysOpImpl sortPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, sortPhysOp);
        // The order-by clause is shown in its string form, under a key that contains a space.
        map.put("orderby clause", sortPhysOp.getOrderByClauseString());
        treeSerializer.beginNode("SortPhysOpImpl", map);
        logOneChild(sortPhysOp);
        treeSerializer.endNode();
    }

    /**
     * Same layout as the batch source: a leaf with source, external variables and the query text.
     */
    @Override
    public void visit(final SourcePhysOpImpl sourcePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, sourcePhysOp);
        map.put("source", sourcePhysOp.getSource());
        logExternalVars(map, sourcePhysOp.getExternalVars());
        map.put("expression", sourcePhysOp.getQueryForLogging());
        treeSerializer.beginNode("SourcePhysOpImpl", map);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final StreamingSourcePhysOpImpl streamingSourcePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, streamingSourcePhysOp);
        treeSerializer.beginNode("StreamingSourcePhysOpImpl", map);
        // The same map object is emptied and handed to the operator while its node is still open,
        // so whatever it writes through this visitor falls between this node's begin and end.
        map.clear();
        streamingSourcePhysOp.log(this, map);
        treeSerializer.endNode();
    }

    @Override
    public void visit(final TagPhysOpImpl tagPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, tagPhysOp);
        // As in the join-let tag operator, the expression index appears under both functionIx and
        // tagExpression.
        logFunctionIndex(map, tagPhysOp.getExpressionIndex());
        map.put("tagExpression", Integer.toString(tagPhysOp.getExpressionIndex()));
        treeSerializer.beginNode("TagPhysOpImpl", map);
        treeSerializer.endNode();
    }

    @Override
    public void visit(ReturnPhysOpImpl returnPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, returnPhysOp);
        treeSerializer.beginNode("ReturnPhysOpImpl", map);
        logOneChild(returnPhysOp);
        treeSerializer.endNode();
    }

    /**
     * Writes the copy, modify and return operators in that order as three children of this node.
     */
    @Override
    public void visit(final TransformPhysOpImpl transformPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, transformPhysOp);
        logIndices(map, "copyIndices", transformPhysOp.getCopyIndices());
        treeSerializer.beginNode("TransformPhysOpImpl", map);
        transformPhysOp.getCopyOperator().accept(this);
        transformPhysOp.getModifyOperator().accept(this);
        transformPhysOp.getReturnOperator().accept(this);
        treeSerializer.endNode();
    }

    /**
     * A leaf recording the index of the variable being ungrouped.
     */
    @Override
    public void visit(final UngroupPhysOpImpl ungroupPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, ungroupPhysOp);
        map.put("sourceVariable", Integer.toString(ungroupPhysOp.getSourceVariableIndex()));
        treeSerializer.beginNode("UngroupPhysOpImpl", map);
        treeSerializer.endNode();
    }

    /**
     * A leaf recording the target and content indices.
     */
    @Override
    public void visit(final UpdatePhysOpImpl updatePhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, updatePhysOp);
        map.put("targetIndex", Integer.toString(updatePhysOp.getTargetIndex()));
        map.put("contentIndex", Integer.toString(updatePhysOp.getContentIndex()));
        treeSerializer.beginNode("UpdatePhysOpImpl", map);
        treeSerializer.endNode();
    }

    /**
     * An index of -1 marks a window variable that is not bound, and such entries are left out. For
     * example, with startItemIndex 4 and every other optional index -1, only bindingSequenceIndex,
     * windowVariableIndex, nrVariables and startItemIndex appear.
     */
    @Override
    public void visit(final WindowPhysOpImpl windowPhysOp) throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, windowPhysOp);
        map.put("bindingSequenceIndex", Integer.toString(windowPhysOp.getBindingSequenceIndex()));
        map.put("windowVariableIndex", Integer.toString(windowPhysOp.getWindowVariableIndex()));
        if (windowPhysOp.getStartItemIndex() != -1) {
            map.put("startItemIndex", Integer.toString(windowPhysOp.getStartItemIndex()));
        }
        if (windowPhysOp.getStartItemPositionIndex() != -1) {
            map.put("startItemPositionIndex", Integer.toString(windowPhysOp.getStartItemPositionIndex()));
        }
        if (windowPhysOp.getStartNextItemIndex() != -1) {
            map.put("startNextItemIndex", Integer.toString(windowPhysOp.getStartNextItemIndex()));
        }
        if (windowPhysOp.getStartPreviousItemIndex() != -1) {
            map.put("startPreviousItemIndex", Integer.toString(windowPhysOp.getStartPreviousItemIndex()));
        }
        if (windowPhysOp.getEndItemIndex() != -1) {
            map.put("endItemIndex", Integer.toString(windowPhysOp.getEndItemIndex()));
        }
        if (windowPhysOp.getEndItemPositionIndex() != -1) {
            map.put("endItemPositionIndex", Integer.toString(windowPhysOp.getEndItemPositionIndex()));
        }
        if (windowPhysOp.getEndNextItemIndex() != -1) {
            map.put("endNextItemIndex", Integer.toString(windowPhysOp.getEndNextItemIndex()));
        }
        if (windowPhysOp.getEndPreviousItemIndex() != -1) {
            map.put("endPreviousItemIndex", Integer.toString(windowPhysOp.getEndPreviousItemIndex()));
        }
        treeSerializer.beginNode("WindowPhysOpImpl", map);
        // Without a start condition operator, getFixedStartConditionResult must return non-null,
        // because the else branch unboxes it with no further check.
        if (windowPhysOp.hasStartCondition()) {
            windowPhysOp.getStartCondition().accept(this);
        } else {
            // The map is emptied so the constant leaf, labelled fn:true() or fn:false(), carries
            // no properties.
            map.clear();
            treeSerializer.beginNode(
                    windowPhysOp.getFixedStartConditionResult().booleanValue() ? "fn:true()" : "fn:false()", map);
            treeSerializer.endNode();
        }
        // The end side is optional: when there is neither a condition operator nor a fixed result,
        // no end child is written at all.
        if (windowPhysOp.hasEndCondition()) {
            windowPhysOp.getEndCondition().accept(this);
        } else if (windowPhysOp.hasFixedEndConditionResult()) {
            map.clear();
            treeSerializer
                    .beginNode(windowPhysOp.getFixedEndConditionResult().booleanValue() ? "fn:true()" : "fn:false()", map);
            treeSerializer.endNode();
        }
        treeSerializer.endNode();
    }

    private void logOneChild(final OneChildPhysOp oneChildPhysOp) throws XQueryException {
        oneChildPhysOp.getChild().accept(this);
    }

    /**
     * The left child is always written before the right, which fixes the child order in the tree.
     */
    private void logTwoChildren(final TwoChildrenPhysOp twoChildrenPhysOp) throws XQueryException {
        twoChildrenPhysOp.getLeftChild().accept(this);
        twoChildrenPhysOp.getRightChild().accept(this);
    }

    /**
     * Adds the one property every node carries: the operator's variable count, under the
     * nrVariables key.
     */
    private void logPhysOpProperties(final Map map, final PhysicalOperator physicalOperator) throws XQueryException {
        final int varSize = physicalOperator.getVariablesSize();
        map.put("nrVariables", Integer.toString(varSize));
    }

    /**
     * Function, filter, condition and expression indices all share the functionIx key, so a node
     * can show only one of them.
     */
    private void logFunctionIndex(final Map map, final int functionIx) {
        map.put("functionIx", Integer.toString(functionIx));
    }

    /**
     * Formats with ", " separators, e.g. {2, 5} gives [2, 5] and an empty array gives []. The
     * array must not be null, since its length is read directly.
     */
    private void logIndices(final Map map, final String title, final int[] leftIndices) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        int i;
        for (i = 0; i < leftIndices.length; i++) {
            buffer.append(leftIndices[i]);
            buffer.append(", ");
        }
        if (i > 0) { // Drop the trailing ", " separator.
            buffer.setLength(buffer.length() - 2);
        }
        buffer.append("]");
        map.put(title, buffer.toString());
    }

    /**
     * Wraps each name in its own brackets inside an outer pair, e.g. {a, b} gives [[a], [b]] and
     * an empty array gives [].
     */
    private void logExternalVars(final Map map, final String[] externalVars) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        int i;
        for (i = 0; i < externalVars.length; i++) {
            buffer.append("[");
            buffer.append(externalVars[i]);
            buffer.append("], ");
        }
        if (i > 0) { // Drop the trailing ", " separator.
            buffer.setLength(buffer.length() - 2);
        }
        buffer.append("]");
        map.put("ExternalVars", buffer.toString());
    }

    /**
     * Common body for the every and some quantifier operators: variable count, the given label and
     * the single nested child.
     */
    private void logQuantifiedExpressionPhysOp(final String name, final QuantifiedExpressionPhysOpImpl o)
            throws XQueryException {
        final Map map = new TreeMap();
        logPhysOpProperties(map, o);
        treeSerializer.beginNode(name, map);
        o.getChild().accept(this);
        treeSerializer.endNode();
    }

    /**
     * Joins with commas and no spaces, e.g. {1, 2} gives [1,2]; unlike logIndices it accepts null
     * and returns the text null.
     */
    private String toString(final int[] arr) {
        if (arr == null) {
            return "null";
        } else {
            final StringBuffer b = new StringBuffer();
            b.append('[');
            for (int ix = 0; ix < arr.length; ix++) {
                if (ix > 0) {
                    b.append(',');
                }
                b.append(arr[ix]);
            }
            b.append(']');
            return b.toString();
        }
    }

}
