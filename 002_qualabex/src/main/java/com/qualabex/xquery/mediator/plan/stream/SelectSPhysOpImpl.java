/*
 * Filters a stream of sequences, keeping only the items that pass a select test. The operator
 * pulls each value from its child and wraps it in a lazy SelectSSequence; a value is passed on
 * only if at least one of its items is accepted, and values with none are skipped. For each item,
 * SelectContext sets up a plain, materializing or projecting reader. Each SelectOperator fills one
 * value slot, either at once in init or through match callbacks as the projecting reader walks the
 * item. Once every operator has matched, or reading stops, the slots are copied into a parameter
 * array and a boolean decides the item: either the single operator's own BooleanValue or a
 * compiled boolean expression. State for each run lives in a SelectContext kept in the shared
 * operatorContext array, and a positional comparison can fix the outcome so later items are passed
 * or dropped without testing.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.mediator.projection.NamespacePolicy;
import com.qualabex.xquery.mediator.projection.Step;
import com.qualabex.xquery.mediator.projection.StepListener;
import com.qualabex.xquery.mediator.projection.StepListenerContext;
import com.qualabex.xquery.mediator.projection.Tree;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.ValueExpression;
import com.qualabex.xquery.saxon.expr.AppendIterator;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.value.AnyURIValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Holds only plan-time configuration, shared by every execution; everything that changes per run
 * or per item lives in the SelectContext stored under this operator's contextIndex.
 */
class SelectSPhysOpImpl extends SPhysicalOperatorImpl {
    /**
     * Producer of the values being filtered; execute starts it, next pulls from it, and log writes
     * it nested inside this operator's entry.
     */
    private final SPhysicalOperator child;

    // If the child have an interface to notify of fixed return values
    private final STypeChecker.STypeChecking childAsSTypeChecking;
    // Index of the boolean select function.
    // If isSingleVariable is true this value must be -1
    private final int functionIx;

    // contains mapping to variable to pass to the select expression or select operators
    // index 0 is the parameter index, index 1 is the variable index.
    private final int[][] externalVariableMapping;

    // if there is one or more select operators
    private final SelectOperator[] selectOperators;
    // maps the select operator's result to the parameter array
    private final int[] selectOperatorsParamIx;

    /**
     * Projection tree handed to each ProjectingXQueryStreamReader this operator builds; may be
     * null, in which case log leaves out the projection tree node.
     */
    private final Tree tree;

    // true if there is only one select operator and its value is used directly as the select result.
    private final boolean isSingleVariable;

    /**
     * True when any select operator needs a projecting reader (every PathSelectOperator does);
     * items are then read through SelectContext.pxsr so that path steps in tree can be matched
     * while the item streams past.
     */
    private final boolean requireDocumentProjection;
    /**
     * True when any operator asks for it; for a plain PathSelectOperator that means a quantifier
     * of ONE or ZERO_OR_ONE. nextItem then reads the rest of a rejected item through pxsr.
     */
    private final boolean postQuantifierVerification;
    /**
     * True when any operator, such as RefSelectOperator, needs the item itself as its value;
     * SelectContext.init then calls setResultItem on just those operators.
     */
    private final boolean requireResultItem;

    /**
     * Asserts the plan's shape. A single-variable select has functionIx -1 and exactly one
     * operator; otherwise functionIx indexes a boolean expression. selectOperators and
     * selectOperatorsParamIx are parallel arrays, and the slot of operator ix feeds parameter
     * selectOperatorsParamIx[ix].
     */
    public SelectSPhysOpImpl(int opId, String targetVariable, String queryForLogging, SPhysicalOperator child,
                            int functionIx, int[][] externalVariableMapping,
                            SelectOperator[] selectOperators, int[] selectOperatorsParamIx, Tree selectTree, boolean isSingleVariable) {
        super(opId, targetVariable, queryForLogging);
        assert child != null;
        this.child = child;
        childAsSTypeChecking = child instanceof STypeChecker.STypeChecking
                ? (STypeChecker.STypeChecking) child : null;
        assert isSingleVariable ? functionIx == -1 : functionIx >= 0;
        this.functionIx = functionIx;
        assert externalVariableMapping != null;
        this.externalVariableMapping = externalVariableMapping;
        assert selectOperators != null;
        this.selectOperators = selectOperators;
        assert selectOperatorsParamIx != null;
        this.selectOperatorsParamIx = selectOperatorsParamIx;
        assert selectOperators.length == selectOperatorsParamIx.length;
        this.tree = selectTree;
        this.isSingleVariable = isSingleVariable;
        assert !isSingleVariable || selectOperators.length == 1;

        boolean requireDocumentProjection = false;
        boolean postQuantifierVerification = false;
        boolean requireResultItem = false;
        // Each operator learns its slot in SelectContext.selectOperatorValue from its position
        // here. The three requirement flags are ORed over all operators, so a single operator
        // needing a projecting reader puts the whole select into projection mode.
        for (int ix = 0; ix < selectOperators.length; ix++) {
            selectOperators[ix].setContextIndex(ix);
            if (selectOperators[ix].requireProjectingReader()) {
                requireDocumentProjection = true;
            }
            if (selectOperators[ix].requirePostQuantifierVerification()) {
                postQuantifierVerification = true;
            }
            if (selectOperators[ix].requireResultItem()) {
                requireResultItem = true;
            }
        }
        this.requireDocumentProjection = requireDocumentProjection;
        this.postQuantifierVerification = postQuantifierVerification;
        this.requireResultItem = requireResultItem;
    }

    /**
     * Creates the SelectContext the first time this contextIndex is used and resets it on later
     * runs, so that atEnd, slot values and a fixed result never carry over between executions.
     */
    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
        // Initialize and reset for this invocation.
        SelectContext selectContext = (SelectContext) scontext.operatorContext[contextIndex];
        if (selectContext == null) {
            scontext.operatorContext[contextIndex] = selectContext = new SelectContext(scontext);
        } else {
            selectContext.reset(scontext);
        }
        // The child is started after the context is ready, because next reads both the context and
        // the child.
        child.execute(scontext);
    }

    @Override
    public boolean applyXmlProjection() {
        // The source projection is not applied by this operator.
        return false;
    }

    @Override
    public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
        // nop
    }

    /**
     * Returns the next child value that has at least one accepted item, wrapped as a
     * SelectSSequence, or null when input runs out. Once null has been returned, atEnd makes every
     * later call return null without touching the child, until execute resets the context.
     */
    @Override
    public SValueRepresentation next(SExecutionContext scontext) throws XQueryException {
        SelectContext selectContext = (SelectContext) scontext.operatorContext[contextIndex];

        if (selectContext.atEnd) {
            return null;
        }

        // A positional operator fixed the outcome during an earlier item. TRUE hands child values
        // out unwrapped and untested; FALSE ends the output at once.
        if (selectContext.fixedSelectResult != null) {
            if (selectContext.fixedSelectResult == Boolean.TRUE) {
                SValueRepresentation val = child.next(scontext);
                if (val == null) {
                    selectContext.atEnd = true;
                }
                return val;
            } else {
                assert selectContext.fixedSelectResult == Boolean.FALSE;
                selectContext.atEnd = true;
                return null;
            }
        }

        // One wrapper per call, reused by init for each candidate value. Example: if child value A
        // has no accepted item and value B's second item passes, the first call returns B's
        // wrapper, already holding that item as first.
        SelectSSequence selectSSequence = new SelectSSequence(selectContext);
        SValueRepresentation val = child.next(scontext);

        if (val != null) {
            do {
                if (selectSSequence.init(val)) {
                    return selectSSequence;
                }
                val = child.next(scontext);
            } while (val != null);
        }

        assert val == null;
        selectContext.atEnd = true;
        return null;
    }

    public String getOperatorName() {
        return "SelectSPhysOpImpl";
    }

    /**
     * Writes the common attributes, then a Select operators node holding each operator's log
     * output and, when tree is set, a nested projection-tree node. The child is logged inside the
     * same operator scope. isSingleVariable is written only when true.
     */
    public void log(LoggerContext loggerContext) throws XQueryException {
        addCommonLoggingAttributes(loggerContext);
        loggerContext.attributes.put("functionIx", Integer.toString(functionIx));
        // don't log if default/false it's set
        if (isSingleVariable) {
            loggerContext.attributes.put("isSingleVariable", Boolean.toString(isSingleVariable));
        }
        loggerContext.beginOperator(getOperatorName());
        loggerContext.treeSerializer.beginNode("Select operators", loggerContext.attributes);
        for (int ix = 0; ix < selectOperators.length; ix++) {
            selectOperators[ix].log(loggerContext);
        }

        if (tree != null) {
            loggerContext.treeSerializer.beginNode("Projection tree", loggerContext.attributes);
            tree.logToTreeSerializer(loggerContext.treeSerializer);
            loggerContext.treeSerializer.endNode();
        }

        loggerContext.treeSerializer.endNode();
        child.log(loggerContext);
        loggerContext.endOperator();
    }

    /**
     * Lazy filtered view of one child value. init pulls the first accepted item ahead of time so
     * that next can drop values with no accepted item, and nextItem tests the remaining items one
     * at a time. Per-item state lives in the shared SelectContext, so only one item is tested at a
     * time.
     */
    private class SelectSSequence extends AbstractSSequence {
        private SelectContext selectContext;
        MaterializingContext materializingContext;
        ExecutionContext executionContext;

        private SSequence ssequence;
        /**
         * Quantifier reported by getQuantifier, derived from the child value in init.
         */
        private int q;
        /**
         * Accepted item pulled ahead by init; nextItem returns it first and then clears it.
         */
        private SItem first;

        /**
         * Arguments for the select function: external variable values at their mapped indices, and
         * operator results at selectOperatorsParamIx.
         */
        private ValueRepresentation[] params;

        /**
         * Reads the current values of the external variables once, so every item tested through
         * this wrapper sees the same values. A variable with no current sequence leaves its slot
         * null. Example: two mapped variables and one select operator give a 3-slot array.
         */
        public SelectSSequence(SelectContext selectContext) throws XQueryException {
            assert selectContext != null;
            this.selectContext = selectContext;
            this.materializingContext = selectContext.scontext.shared.materializingContext;
            this.executionContext = selectContext.scontext.shared.executionContext;
            this.params = new ValueRepresentation[externalVariableMapping.length + selectOperatorsParamIx.length];
            for (int ix = 0; ix < externalVariableMapping.length; ix++) {
                int[] i = externalVariableMapping[ix];
                Sequence seq = selectContext.scontext.shared.executionPlanContext.getCurrentVariable(i[1]);
                params[i[0]] = seq == null ? null : seq.getValue();
            }
        }

        // Return true if the sequence has at least one accepted item, false otherwise.
        public boolean init(SValueRepresentation val) throws XQueryException {
            assert val != null;
            // Replaces any iterator left from an earlier value, which lets next reuse one wrapper
            // for value after value.
            this.ssequence = val.iterate();
            q = val.getQuantifier();
            // A quantifier of 0 becomes 1 and 2 becomes 3; other values are kept. getQuantifier
            // reports the mapped value for the filtered sequence.
            q = (q == 0) ? 1 : (q == 2) ? 3 : q;
            // Must be cleared first, because nextItem hands back a non-null first instead of
            // reading a new item.
            this.first = null;

            // Pull in the first accepted item.
            this.first = nextItem();
            // In header/body plans, an accepted streamed item is fully materialized at once, so
            // the item handed out no longer depends on the stream's position.
            if (selectContext.scontext.plan.isHeaderBody && first != null && first.xsr != null) {
                // header/body mode
                Item item = first.xsr.startMaterialization(true, null);
                // Ends the materialization begun on the line above, so item is a complete node
                // before it replaces the streamed one.
                first.xsr.endMaterialization(false);
                // Replace the streamed item with the materialized one.
                first = new SItem(item);
            }
            // Returns false if no items
            return first != null;
        }

        /**
         * Returns the next accepted item, or null. After null, ssequence is null and every later
         * call returns null at once. For each candidate: SelectContext.init, then reading the
         * stream as far as the operators need, then copying the slot values into params and
         * evaluating the test. Rejected items are skipped inside the loop.
         */
        public SItem nextItem() throws XQueryException {
            if (ssequence == null) {
                return null;
            }

            if (first != null) {
                // We already pulled the first one in init(), just return it.
                SItem sitem = first;
                first = null;
                return sitem;
            } else if (selectContext.fixedSelectResult != null) {
                // A positional operator fixed the outcome while testing an earlier item. TRUE
                // passes the remaining items untested; FALSE ends this sequence even if items
                // remain.
                if (selectContext.fixedSelectResult == Boolean.TRUE) {
                    SItem sitem = ssequence.nextItem();
                    if (sitem == null) {
                        ssequence = null;
                    }
                    return sitem;
                } else {
                    assert selectContext.fixedSelectResult == Boolean.FALSE;
                    ssequence = null;
                    return null;
                }
            }

            // At this point of execution a select expression is present.

            while (true) {
                // Get the next item in the sequence, all processing will refer to the current item within the context

                SItem sitem = ssequence.nextItem();
                // The end of the child value's items also ends the filtered sequence.
                if (sitem == null) {
                    ssequence = null;
                    return null;
                }

                // Resets the per-item state, lets the immediate operators fill their slots, and
                // returns the reader positioned at the start of the item.
                SXQueryStreamReader xsr = selectContext.init(sitem);

                int et = 0;
                // Some path operators have not matched yet. Events are read, which fires their
                // match callbacks, until all have matched or the reader reports event type 0. An
                // operator that never matches keeps its init value or null.
                if (selectContext.unmatchCount != 0) {
                    // init will leave the reader at the start of the item.
                    assert selectContext.requireMaterialization && requireDocumentProjection;
                    et = xsr.getEventType();
                    while (selectContext.unmatchCount != 0 && et != 0) {
                        et = xsr.next();
                    }
                }

                // Entered only when every operator matched. Here et still holds the last event
                // read, or 0 if no event was read for this item.
                if (selectContext.unmatchCount == 0 && (selectContext.requireMaterialization || requireDocumentProjection)) {
                    // All select operators matched for this item, complete the projection/materialization.
                    if (requireDocumentProjection) {
                        assert selectContext.lastMatchDepth != -1;
                        // With projection, reading continues until the reader returns to
                        // lastMatchDepth, the depth one above the event that completed the
                        // matching.
                        while (selectContext.currentDepth != selectContext.lastMatchDepth) {
                            et = xsr.next();
                        }
                    } else if (selectContext.requireMaterialization && selectContext.lastMatchDepth == 0) {
                        // Select operation do not care about the rest of the materialization for optimized paths.
                        assert xsr instanceof MaterializingSXQueryStreamReader;
                        // When the match was on the item itself (depth 0), materialization is
                        // ended without reading any further.
                        xsr.endMaterialization(false);
                    }
                    assert xsr != null;
                    // Reads forward until event type 2 or 0. The loop is skipped when et already
                    // holds one of them, including the depth-0 case above, where et was never set
                    // from the reader.
                    if (et != 2 && et != 0) {
                        do {
                            et = xsr.next();
                        } while (et != 2 && et != 0);
                    }
                    if (requireDocumentProjection && sitem.item == null && selectContext.startedMaterialization) {
                        // Read the item to its end into the tree begun for it: the path that gave
                        // it may have queued nodes nested in it from that tree, and an accepted item
                        // is handed out as this node, not as a second copy.
                        xsr.endMaterialization(false);
                    }
                }

                // iterate the select operators and get the values.
                for (int ix = 0; ix < selectOperatorsParamIx.length; ix++) {
                    // A slot still null, meaning its operator never matched, is passed to the test
                    // as the empty sequence.
                    ValueRepresentation v = selectContext.selectOperatorValue[ix];
                    if (v == null) {
                        v = EmptySequence.getInstance();
                    } else {
                        // The filled slot is overwritten with a non-null marker after its value
                        // has been copied. As a result, a PathSelectOperator that matches again
                        // while the rest of this item is read takes its more-than-one branch.
                        selectContext.selectOperatorValue[ix] = StringValue.TRUE;
                    }
                    params[selectOperatorsParamIx[ix]] = v;
                }

                // A single select operator gives the result directly, otherwise evaluate the select function.
                boolean b = false;
                // A single-variable select uses its only operator's slot as the outcome, so that
                // operator must yield a BooleanValue. Otherwise the compiled boolean expression
                // functionIx is evaluated over all of params.
                if (isSingleVariable) {
                    assert params.length == 1;
                    b = ((BooleanValue) params[0]).getBooleanValue();
                } else {
                    b = executionContext.getExpressionEvaluator().evaluateBooleanExpression(functionIx, params);
                }
                // Check if the select expression's boolean function test passes
                if (b) {
                    SItem retSItem = null;
                    // An item read from a stream has already been consumed during matching. The
                    // caller gets its materialized node, or an item that replays the materialized
                    // events; an item that is already a node is returned as is.
                    if (selectContext.requireMaterialization && sitem.item == null) {
                        // Hand out the materialized node or an item that replays its events
                        retSItem = selectContext.createReplayItem();
                    } else {
                        // Handed out as received: either it already holds a node, or no
                        // materialization was set up for it.
                        retSItem = sitem;
                    }
                    assert retSItem != null;
                    return retSItem;
                } else {
                    // On rejection with a post-quantifier check, the projecting reader is advanced
                    // until currentDepth is back at startDepth or event type 0 is seen. Matches
                    // inside the rest of the rejected item still reach the path operators, so a
                    // second match of a single-valued path raises its error.
                    if (postQuantifierVerification) {
                        assert requireDocumentProjection;
                        // To be able to handle multiple match quantifier we need to move on in the stream.
                        while (selectContext.startDepth < selectContext.currentDepth && et != 0) {
                            et = selectContext.pxsr.next();
                        }
                    } else {
                        // Without that check, if the reader stands on event type 1, its namespaces
                        // are preserved before the loop moves on to the next item.
                        if (xsr.getEventType() == 1) {
                            xsr.preserveNamespaces();
                        }
                    }
                }
            }
        }

        /**
         * Reports the quantifier derived in init, not a count of accepted items.
         */
        public int getQuantifier() {
            return q;
        }
    }

    /**
     * Per-execution state of the operator. It is also the StepListenerContext given to the
     * projecting reader, so match callbacks read currentDepth, currentEvent and pxsr from it and
     * write their slots into it. It is created once per contextIndex, reset per run and
     * re-initialized per item.
     */
    private class SelectContext extends StepListenerContext {
        /**
         * Set once the output is exhausted; next then returns null without calling the child until
         * reset.
         */
        boolean atEnd;

        /**
         * Execution context of the current run; reset keeps the existing pxsr only while this is
         * the same object.
         */
        SExecutionContext scontext;

        /**
         * Lets operators reach the owning select, for example to notify its child when the outcome
         * becomes fixed to false.
         */
        final SelectSPhysOpImpl owningOperator;
        // Non-null when the select result is fixed for the rest of the sequence.
        Boolean fixedSelectResult;
        // number of select operators not yet matched
        int unmatchCount;
        // The depth were the select matching started.
        int startDepth;
        // The depth were the last match was found
        int lastMatchDepth;
        // contains the current result of the select operators.
        ValueRepresentation[] selectOperatorValue;

        // The current (item in) sequence
        SItem sitem;

        /**
         * Projecting reader, created only when requireDocumentProjection is true. It is reused
         * across items by resetting it onto each item's source, and rebuilt when the execution
         * context changes.
         */
        ProjectingXQueryStreamReader pxsr;
        /**
         * Source reader of the item being tested. createReplayItem uses it and then clears it.
         */
        private SXQueryStreamReader resumeStream;
        /**
         * The item as a node: the materialized current event when materializing, otherwise the
         * incoming node item (null for a streamed item read without materialization).
         */
        private Item resultItem;

        /**
         * Decided per item: true when any operator asks for a materializing reader for this
         * particular item.
         */
        boolean requireMaterialization;
        /**
         * True only when this select turned materialization on for the current streamed item, so
         * only then does it own ending it; a materialization that was already running is left
         * alone.
         */
        boolean startedMaterialization;

        /**
         * Sizes one slot per operator and reuses reset, so a new context starts in the same state
         * as a reused one.
         */
        SelectContext(SExecutionContext scontext) throws XQueryException {
            super(new NamespacePolicy());
            this.owningOperator = SelectSPhysOpImpl.this;
            selectOperatorValue = new ValueRepresentation[selectOperators.length];

            reset(scontext);
        }

        /**
         * Prepares a new run. unmatchCount stays -1 until init sets it for the first item.
         */
        private void reset(SExecutionContext scontext) throws XQueryException {
            assert scontext != null;
            for (int ix = 0; ix < selectOperatorValue.length; ix++) {
                selectOperatorValue[ix] = null;
            }
            this.fixedSelectResult = null;
            unmatchCount = -1;
            startedMaterialization = false;
            if (requireDocumentProjection) {
                // The projecting reader is built on the materializing context of scontext, so it
                // is rebuilt only when the execution context changes. On the first reset
                // this.scontext is still null, so a reader is always created.
                if (this.scontext != scontext) {
                    pxsr = new ProjectingXQueryStreamReader(scontext.shared.materializingContext, tree, this);
                }
            }
            this.scontext = scontext;
            atEnd = false;
        }

        /**
         * Prepares the current item and returns the reader that the matching loop in nextItem
         * reads. Two switches choose the reader: projection wraps the source in pxsr, and
         * materialization builds nodes from events. A node item is turned back into an event
         * stream, while a streamed item is read in place from its own reader.
         */
        SXQueryStreamReader init(SItem sitem) throws XQueryException {
            SXQueryStreamReader xsr = null;
            assert sitem != null;

            this.sitem = sitem;
            this.requireMaterialization = false;
            // Decided per item because reference operators ask for materialization only when the
            // item is streamed (sitem.xsr not null).
            for (int ix = 0; ix < selectOperators.length; ix++) {
                if (selectOperators[ix].requireMaterializingReader(sitem)) {
                    requireMaterialization = true;
                    break;
                }
            }
            // Every operator starts unmatched. Immediate operators decrement in their init below;
            // path operators decrement on their first match. Example: one FnExistsSelectOperator
            // and one PathSelectOperator leave unmatchCount at 1 after this loop.
            unmatchCount = selectOperators.length;
            startedMaterialization = false;
            lastMatchDepth = -1;

            if (requireMaterialization && scontext.plan.root != owningOperator) {
                scontext.shared.materializingContext.needNamecodeInterning = true;
            }

            // Slots are cleared before each init, because most init methods assert an empty slot.
            for (int ix = 0; ix < selectOperators.length; ix++) {
                selectOperatorValue[ix] = null;
                selectOperators[ix].init(this);
            }
            // Cleared so the asserts below catch a branch that failed to set it while
            // materialization or projection is in use.
            resumeStream = null;
            if (requireDocumentProjection) {
                if (sitem.item != null) {
                    assert sitem.item != null;
                    // A node item is streamed again so the projecting reader can match paths over
                    // it; that stream becomes resumeStream.
                    SXQueryStreamReader ssxr = scontext.shared.materializingContext.createSaxonToSXQueryStreamReader(sitem.item);
                    pxsr.reset(ssxr);
                    xsr = pxsr;
                    resumeStream = ssxr;
                } else {
                    if (requireMaterialization) {
                        // Records whether this call turned materialization on. An outer
                        // materialization must not be ended by this operator. It starts before
                        // the reset, which projects the item's own event: a self step matches there.
                        // The item's reader builds every event it passes, not only those this select
                        // projects: another plan's foreign listener queues nodes inside the item.
                        startedMaterialization = !sitem.xsr.isMaterializing();
                        sitem.xsr.startMaterialization(true, null);
                    }
                    // pxsr now wraps the item's own reader, so the events it reads for matching
                    // are taken from the child's stream.
                    pxsr.reset(sitem.xsr);
                    xsr = pxsr;
                    resumeStream = sitem.xsr;
                    if (requireMaterialization) {
                        // The projecting reader materializes as well; PathSelectOperator.match
                        // relies on this when it stores the current event as an item.
                        pxsr.startMaterialization(true, null);
                    }
                }
            } else {
                if (requireMaterialization) {
                    if (sitem.item != null) {
                        // Without projection, a node item is streamed again for materializing. A
                        // streamed item materializes in place, recording whether this call started
                        // it.
                        xsr = resumeStream = scontext.shared.materializingContext.createSaxonToSXQueryStreamReader(sitem.item);
                    } else {
                        startedMaterialization = !sitem.xsr.isMaterializing();
                        sitem.xsr.startMaterialization(true, null);
                        xsr = resumeStream = sitem.xsr;
                    }
                } else {
                    // Neither switch is on: the item's own reader is used, or else a stream built
                    // from its node.
                    xsr = sitem.xsr != null ? sitem.xsr : scontext.shared.materializingContext.createSaxonToSXQueryStreamReader(sitem.item);
                }
            }
            assert xsr != null;
            assert !requireDocumentProjection || pxsr != null;
            assert !(requireMaterialization || requireDocumentProjection) || resumeStream != null;

            // Depth at the item's start. The post-quantifier loop in nextItem reads until
            // currentDepth falls back to this value.
            this.startDepth = currentDepth;

            // Captured before anything is read, so it is the item's own node. setResultItem on the
            // operators that need it runs next and reads it from here.
            resultItem = requireMaterialization ? xsr.getCurrentMaterializedEventAsItem() : sitem.item;
            if (requireResultItem) {
                for (int ix = 0; ix < selectOperators.length; ix++) {
                    if (selectOperators[ix].requireResultItem()) {
                        selectOperators[ix].setResultItem(this);
                    }
                }
            }
            assert xsr != null;
            return xsr;
        }

        /**
         * Builds the accepted item handed to the caller after a materializing match: either the
         * materialized node itself or a reader that replays its events. Clears resumeStream and
         * resultItem afterwards, so a second call for the same item trips the asserts instead of
         * handing the node out twice.
         */
        SItem createReplayItem() throws XQueryException {
            assert requireMaterialization;
            assert resumeStream != null;
            assert resultItem != null;

            SItem sitem = new SItem();
            // Example: a streamed item that another consumer was already materializing, with a
            // path match at depth 2, takes this branch. The same item, materialized by this
            // select, takes one of the later branches.
            if (!startedMaterialization && (requireDocumentProjection || lastMatchDepth != 0)) {
                // The node is materialized for another consumer, such as a sibling plan's foreign
                // listener: it is read to its end and handed out itself, not replayed as a copy.
                // A match on the item itself was read to its end by nextItem already.
                (requireDocumentProjection ? pxsr : resumeStream).endMaterialization(false);
                sitem.item = resultItem;
            } else if (requireDocumentProjection) {
                // Read to its end by nextItem: the node is handed out itself.
                sitem.item = resultItem;
            } else if (requireMaterialization) {
                if (lastMatchDepth == 0) {
                    // The match was on the item itself, the materialized item can be used as is.
                    sitem.item = resultItem;
                } else {
                    assert lastMatchDepth > 0;
                    // The node is only partly built here. The replay reader receives resultItem,
                    // the node number and event type where materialization stopped, and pxsr.
                    int endNodeNumber = pxsr.getCurrentMaterializedEventAsNodeNumber();
                    int endEvent = pxsr.getEventType();
                    sitem.xsr = new PartialMaterializationReplaySXQueryStreamReader(scontext.shared.materializingContext, resultItem, endNodeNumber, endEvent, pxsr);
                }
            } else {
                sitem.xsr = resumeStream;
            }
            resumeStream = null;
            resultItem = null;
            return sitem;
        }

    }

    /**
     * Base of the tests a select runs on each item. Each operator owns slot contextIndex in
     * SelectContext.selectOperatorValue. unmatchCount counts the operators that have not yet
     * declared their value final by decrementing it, and the require methods tell the select which
     * reader setup it needs.
     */
    public static abstract class SelectOperator {
        protected final String queryForLogging;
        /**
         * -1 until the owning select assigns the slot in its constructor; the init methods assert
         * that it has been set.
         */
        protected int contextIndex = -1;
        /**
         * Used only for logging and for PathSelectOperator.toString.
         */
        protected String targetVariableName;

        // The type of value this operator will return.
        protected final XQType type;

        /**
         * Source location given to the quantifier errors; PathSelectOperator requires it to be
         * non-null.
         */
        protected final MappedExpressionLocation loc;

        protected SelectOperator(String queryForLogging, XQType type) {
            this(queryForLogging, type, null);
        }

        protected SelectOperator(String queryForLogging, XQType type, MappedExpressionLocation loc) {
            this.queryForLogging = queryForLogging;
            this.type = type;
            this.loc = loc;
        }

        public final XQType getType() {
            return type;
        }

        /**
         * Asked per item. If any operator answers true, the item is read through a materializing
         * reader so that node values can be taken from it.
         */
        abstract boolean requireMaterializingReader(SItem sitem);

        /**
         * Asked once, in the owning select's constructor. True turns on document projection for
         * the whole select.
         */
        abstract boolean requireProjectingReader();

        /**
         * Asked once, in the constructor. True makes nextItem read a rejected item to its end
         * through pxsr.
         */
        abstract boolean requirePostQuantifierVerification();

        // Called for each item of the sequence before it is read.
        abstract void init(SelectContext selectContext) throws XQueryException;

        /**
         * True if setResultItem must be called after init, once the item is available as a node.
         */
        abstract boolean requireResultItem();

        abstract void setResultItem(SelectContext selectContext);

        public final void setContextIndex(int index) {
            assert index >= 0;
            contextIndex = index;
        }

        public final void setTargetVariableName(String targetVariableName) {
            this.targetVariableName = targetVariableName;
        }

        /**
         * Adds the shared attributes before beginOperator is called; type, expression and target
         * variable are left out when null.
         */
        protected void addCommonLoggingAttributes(LoggerContext loggerContext) {
            assert loggerContext != null;
            loggerContext.attributes.put("contextIndex", Integer.toString(contextIndex));
            if (type != null) {
                loggerContext.attributes.put("type", type.toString());
            }
            if (queryForLogging != null) {
                loggerContext.attributes.put("expression", queryForLogging);
            }
            if (targetVariableName != null) {
                loggerContext.attributes.put("targetVarName", targetVariableName);
            }
        }

        public abstract String getOperatorName();

        public abstract void log(LoggerContext loggerContext) throws XQueryException;
    }

    /**
     * Fills its slot in init with the item's document URI as an atomic item, or with the empty
     * sequence when there is none, so it never waits for stream events.
     */
    public static class FnDocumentUriSelectOperator extends AbstractRefSelectOperator {

        public FnDocumentUriSelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;

            selectContext.unmatchCount--;
            SValueRepresentation sval = FunctionsSPhysOpImpl.DocumentUri.documentUri(selectContext.scontext, selectContext.sitem);
            // The document URI is either a single item or an empty sequence
            SItem sitem = sval.trySingleton();
            if (sitem != null) {
                assert sitem.item != null && sitem.xsr == null;
                selectContext.selectOperatorValue[contextIndex] = sitem.item;
            } else {
                assert sval == EmptySSequence.Instance;
                selectContext.selectOperatorValue[contextIndex] = EmptySequence.getInstance();
            }
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            // Overrides the base rule, so this operator never forces materialization, even for a
            // streamed item.
            return false;
        }

        public String getOperatorName() {
            return "FnDocumentUriSelectOperator";
        }
    }

    /**
     * The item under test exists, so the slot is TRUE at init without reading any event.
     */
    public static class FnExistsSelectOperator extends AbstractRefSelectOperator {

        public FnExistsSelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            selectContext.selectOperatorValue[contextIndex] = BooleanValue.TRUE;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        public String getOperatorName() {
            return "FnExistsSelectOperator";
        }
    }

    /**
     * Exists test over a path. init sets FALSE and the first match turns it TRUE. If the item
     * never matches, unmatchCount stays above 0, nextItem reads until event type 0, and the test
     * then sees FALSE.
     */
    public static class FnExistsPathSelectOperator extends PathSelectOperator {

        public FnExistsPathSelectOperator(String queryForLogging, XQType type, MappedExpressionLocation loc) {
            super(queryForLogging, type, loc);
        }

        @Override
        void init(SelectContext selectContext) {
            assert contextIndex >= 0;
            selectContext.selectOperatorValue[contextIndex] = BooleanValue.FALSE;
        }

        @Override
        public void match(StepListenerContext listenerContext) throws XQueryException {
            SelectContext selectContext = (SelectContext) listenerContext;
            ValueRepresentation v = selectContext.selectOperatorValue[contextIndex];
            // Only the first match on an item counts (slot null or FALSE); later matches change
            // nothing. If this was the last unmatched operator, its depth minus one becomes
            // lastMatchDepth.
            if (v == null || v == BooleanValue.FALSE) {
                selectContext.selectOperatorValue[contextIndex] = BooleanValue.TRUE;
                selectContext.unmatchCount--;
                if (selectContext.unmatchCount == 0) {
                    assert selectContext.lastMatchDepth == -1;
                    selectContext.lastMatchDepth = selectContext.currentDepth - 1;
                }
            }
        }

        @Override
        boolean requirePostQuantifierVerification() {
            // Repeated matches are ignored anyway, so there is no reason to read the rest of a
            // rejected item.
            return false; 
        }

        public String getOperatorName() {
            return "FnExistsPathSelectOperator";
        }
    }

    /**
     * The item under test exists, so empty() of it is FALSE at once.
     */
    public static class FnEmptySelectOperator extends AbstractRefSelectOperator {

        public FnEmptySelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            selectContext.selectOperatorValue[contextIndex] = BooleanValue.FALSE;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        public String getOperatorName() {
            return "FnEmptySelectOperator";
        }
    }

    /**
     * Mirror of FnExistsPathSelectOperator: init sets TRUE and the first match turns it FALSE.
     */
    public static class FnEmptyPathSelectOperator extends PathSelectOperator {

        public FnEmptyPathSelectOperator(String queryForLogging, XQType type, MappedExpressionLocation loc) {
            super(queryForLogging, type, loc);
        }

        @Override
        void init(SelectContext selectContext) {
            assert contextIndex >= 0;
            selectContext.selectOperatorValue[contextIndex] = BooleanValue.TRUE;
        }

        @Override
        public void match(StepListenerContext listenerContext) throws XQueryException {
            SelectContext selectContext = (SelectContext) listenerContext;
            if (selectContext.selectOperatorValue[contextIndex] == BooleanValue.TRUE) {
                selectContext.selectOperatorValue[contextIndex] = BooleanValue.FALSE;
                selectContext.unmatchCount--;
                if (selectContext.unmatchCount == 0) {
                    assert selectContext.lastMatchDepth == -1;
                    selectContext.lastMatchDepth = selectContext.currentDepth - 1;
                }
            }
        }

        @Override
        boolean requirePostQuantifierVerification() {
            return false;
        }

        public String getOperatorName() {
            return "FnEmptyPathSelectOperator";
        }
    }

    /**
     * Computes the item's name at init, from the node's display name or from the reader's current
     * event. Events 1 and 2 give prefix:local, event 3 gives the PI target, event 10 gives the
     * first attribute's name, and any other event gives the empty string.
     */
    public static class FnNameSelectOperator extends AbstractRefSelectOperator {

        public FnNameSelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;

            ValueRepresentation v = null;
            if (selectContext.sitem.item != null) {
                NodeInfo node = (NodeInfo) selectContext.sitem.item;
                v = new StringValue(node.getDisplayName());
            } else {
                int et = selectContext.sitem.xsr.getEventType();
                String prefix = null;
                String localPart = null;
                switch (et) {
                    case 1:
                    case 2:
                        prefix = selectContext.sitem.xsr.getPrefix();
                        localPart = selectContext.sitem.xsr.getLocalName();
                        // Example: prefix x and local name a give x:a; a null prefix gives just a.
                        v = new StringValue(prefix == null ? localPart : prefix + ':' + localPart);
                        break;
                    case 3:
                        v = new StringValue(selectContext.sitem.xsr.getPITarget());
                        break;
                    case 10:
                        prefix = selectContext.sitem.xsr.getAttributePrefix(0);
                        localPart = selectContext.sitem.xsr.getAttributeLocalName(0);
                        v = new StringValue(prefix == null ? localPart : prefix + ':' + localPart);
                        break;
                    default:
                        v = StringValue.EMPTY_STRING;
                }
            }
            selectContext.selectOperatorValue[contextIndex] = v;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        public String getOperatorName() {
            return "FnNameSelectOperator";
        }
    }

    /**
     * Like FnNameSelectOperator, but without a prefix. For a streamed item, events 1 and 2 give
     * the local name, 3 the PI target and 10 the first attribute's local name; other events give
     * the empty string.
     */
    public static class FnLocalNameSelectOperator extends AbstractRefSelectOperator {

        public FnLocalNameSelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            ValueRepresentation v = null;
            if (selectContext.sitem.item != null) {
                NodeInfo node = (NodeInfo) selectContext.sitem.item;
                v = new StringValue(node.getLocalPart());
            } else {
                int et = selectContext.sitem.xsr.getEventType();
                switch (et) {
                    case 1:
                    case 2:
                        v = new StringValue(selectContext.sitem.xsr.getLocalName());
                        break;
                    case 3:
                        v = new StringValue(selectContext.sitem.xsr.getPITarget());
                        break;
                    case 10:
                        v = new StringValue(selectContext.sitem.xsr.getAttributeLocalName(0));
                        break;
                    default:
                        v = StringValue.EMPTY_STRING;
                }
            }
            selectContext.selectOperatorValue[contextIndex] = v;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        public String getOperatorName() {
            return "FnLocalNameSelectOperator";
        }
    }

    /**
     * Yields the item's namespace URI, with the empty URI standing for a null URI and for any
     * event other than 1, 2 or 10.
     */
    public static class FnNamespaceUriSelectOperator extends AbstractRefSelectOperator {

        public FnNamespaceUriSelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            ValueRepresentation v = null;
            if (selectContext.sitem.item != null) {
                NodeInfo node = (NodeInfo) selectContext.sitem.item;
                String uri = node.getURI();
                v = uri == null ? AnyURIValue.EMPTY_URI : new AnyURIValue(uri);
            } else {
                String uri = null;
                int et = selectContext.sitem.xsr.getEventType();
                switch (et) {
                    case 1:
                    case 2:
                        uri = selectContext.sitem.xsr.getNamespaceURI();
                        v = uri == null ? AnyURIValue.EMPTY_URI : new AnyURIValue(uri);
                        break;
                    case 10:
                        uri = selectContext.sitem.xsr.getAttributeNamespace(0);
                        v = uri == null ? AnyURIValue.EMPTY_URI : new AnyURIValue(uri);
                        break;
                    default:
                        v = AnyURIValue.EMPTY_URI;
                }
            }
            selectContext.selectOperatorValue[contextIndex] = v;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        public String getOperatorName() {
            return "FnNamespaceUriSelectOperator";
        }
    }

    /**
     * Yields a QName for the item. A node with name code -1 gives the empty sequence. For a
     * streamed item, events 1, 2 and 10 use the prefix (null becomes ""), the URI and the local
     * name, and event 3 has only the PI target as its local part.
     */
    public static class FnNodeNameSelectOperator extends AbstractRefSelectOperator {

        public FnNodeNameSelectOperator(String queryForLogging) {
            super(queryForLogging, null);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            ValueRepresentation v = null;
            if (selectContext.sitem.item != null) {
                NodeInfo node = (NodeInfo) selectContext.sitem.item;
                int nc = node.getNameCode();
                if (nc == -1) {
                    v = EmptySequence.getInstance();
                } else {
                    v = new QNameValue(node.getNamePool(), node.getNameCode());
                }
            } else {
                int et = selectContext.sitem.xsr.getEventType();
                switch (et) {
                    case 1:
                    case 2: {
                        String p1 = selectContext.sitem.xsr.getPrefix();
                        p1 = p1 == null ? "" : p1;
                        v = new QNameValue(p1, selectContext.sitem.xsr.getNamespaceURI(), selectContext.sitem.xsr.getLocalName(), null);
                        break;
                    }
                    case 3: {
                        v = new QNameValue("", "", selectContext.sitem.xsr.getPITarget(), null);
                        break;
                    }
                    case 10: {
                        String p2 = selectContext.sitem.xsr.getAttributePrefix(0);
                        p2 = p2 == null ? "" : p2;
                        v = new QNameValue(p2, selectContext.sitem.xsr.getAttributeNamespace(0), selectContext.sitem.xsr.getAttributeLocalName(0), null);
                        break;
                    }
                    default:
                        v = EmptySequence.getInstance();
                }
            }
            selectContext.selectOperatorValue[contextIndex] = v;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        public String getOperatorName() {
            return "FnNodeNameSelectOperator";
        }
    }

    //
    // AbstractRefSelectOperator
    //

    // Covers all select operators that operate on the "event head"
    public static abstract class AbstractRefSelectOperator extends SelectOperator {

        public AbstractRefSelectOperator(String queryForLogging, XQType type) {
            super(queryForLogging, type);
        }

        public AbstractRefSelectOperator(String queryForLogging, XQType type, MappedExpressionLocation loc) {
            super(queryForLogging, type, loc);
        }

        @Override
        boolean requireResultItem() {
            return false;
        }

        @Override
        void setResultItem(SelectContext selectContext) {
            // Reference operators report requireResultItem false unless they override it, so the
            // owning select does not call this.
            assert false;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            // By default a reference operator needs materialization only for a streamed item; a
            // node item is used as it is.
            return sitem.xsr != null;
        }

        /**
         * final: reference operators work from the item's head and never from projection matches,
         * so none of them can turn on projection or the post-quantifier read.
         */
        @Override
        final boolean requireProjectingReader() {
            return false;
        }

        @Override
        final boolean requirePostQuantifierVerification() {
            return false;
        }

        @Override
        public void log(LoggerContext loggerContext) throws XQueryException {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            loggerContext.endOperator();        }
    }

    /**
     * Passes the item itself as its variable's value. init does nothing; the slot is filled in
     * setResultItem, which SelectContext.init calls once resultItem is known. For a streamed item,
     * the inherited rule asks for materialization so that resultItem is a node.
     */
    public static final class RefSelectOperator extends AbstractRefSelectOperator {
        public RefSelectOperator(String queryForLogging, XQType type) {
            super(queryForLogging, type);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            // NOP
        }

        @Override
        boolean requireResultItem() {
            return true;
        }

        @Override
        void setResultItem(SelectContext selectContext) {
            assert requireResultItem();
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            assert selectContext.resultItem != null;
            selectContext.selectOperatorValue[contextIndex] = selectContext.resultItem;

            assert selectContext.lastMatchDepth == -1
                    || selectContext.lastMatchDepth == 0;
            // The match is on the item itself, so the depth is 0 when it is the last one (a path
            // operator that matches later sets the depth of its own match). createReplayItem then
            // hands out resultItem unchanged.
            if (selectContext.unmatchCount == 0) {
                selectContext.lastMatchDepth = 0;
            }
        }

        public String getOperatorName() {
            return "RefSelectOperator";
        }
    }

    /**
     * Takes its value from the positional item stored at currentValueIndex in
     * scontext.currentValue, which must hold a PositionalSItem when init runs.
     */
    public static final class PositionalRefSelectOperator extends AbstractRefSelectOperator {
        /**
         * Index into scontext.currentValue; it is also written to the log.
         */
        protected int currentValueIndex = -1;

        public PositionalRefSelectOperator(String queryForLogging, XQType type, int currentValueIx) {
            super(queryForLogging, type);
            assert currentValueIx != -1;

            this.currentValueIndex = currentValueIx;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            // The value comes from the positional item, not from the item's events, so no
            // materialization is needed.
            return false;
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            PositionalSPhysOpImpl.PositionalSItem val = ((PositionalSPhysOpImpl.PositionalSItem) (selectContext.scontext.currentValue[currentValueIndex]));
            selectContext.selectOperatorValue[contextIndex] = val.asItem();
            selectContext.unmatchCount--;
        }

        public String getOperatorName() {
            return "PositionalRefSelectOperator";
        }

        @Override
        public void log(LoggerContext loggerContext) throws XQueryException {
            loggerContext.attributes.put("currentValueIndex", Integer.toString(currentValueIndex));
            super.log(loggerContext);
        }
    }

    /**
     * Compares the current position with a constant. The codes, as init evaluates them, are 200
     * ==, 201 !=, 202 <, 203 <=, 204 >, 205 >=. When it is the only select operator, certain
     * outcomes set SelectContext.fixedSelectResult, after which later items are passed or dropped
     * without evaluation.
     */
    public static final class ComparePositionalToConstantSelectOperator extends AbstractRefSelectOperator {
        protected int currentValueIndex = -1;
        protected final int operator;
        protected final long rhs;

        public ComparePositionalToConstantSelectOperator(String queryForLogging, XQType type, int currentValueIx, int operator, long constant, boolean constantIsRhs) {
            super(queryForLogging, type);
            assert currentValueIx != -1;

            this.currentValueIndex = currentValueIx;
            // Mirror the operator when the constant is the left-hand operand
            if (!constantIsRhs) {
                // A constant on the left flips the ordering codes so that pos can stay on the
                // left. Example: 5 < pos becomes pos > 5 (202 to 204). 200 and 201 are symmetric
                // and stay as they are.
                switch (operator) {
                    case 200:
                    case 201: break;
                    case 202: operator = 204; break;
                    case 203: operator = 205; break;
                    case 204: operator = 202; break;
                    case 205: operator = 203; break;
                    default:
                        // Not a positional comparisons operator
                        assert false;
                }
            }
            this.operator = operator;
            this.rhs = constant;

        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            // Reads the position from the positional item at currentValueIndex.
            long pos = ((PositionalSPhysOpImpl.PositionalSItem) (selectContext.scontext.currentValue[currentValueIndex])).asLong();

            // With a single select operator the result for the remaining positions can be fixed.
            boolean b = false;
            switch (operator) {
                // Example with rhs 3: positions 1 and 2 are rejected, and position 3 is accepted
                // and fixes FALSE. The next nextItem and next calls then stop, and the child, if
                // it supports it, is told through notifyFixedResultFalse.
                case 200: {
                    b = (pos == rhs);
                    if (b && selectContext.selectOperatorValue.length == 1) {
                        assert selectContext.fixedSelectResult == null;
                        selectContext.fixedSelectResult = Boolean.FALSE;

                        if (selectContext.owningOperator.childAsSTypeChecking != null) {
                            selectContext.owningOperator.childAsSTypeChecking.notifyFixedResultFalse(selectContext.scontext);
                        }
                    }
                    break;
                }
                // pos != rhs: the first position equal to rhs is rejected and fixes TRUE, so the
                // items after it pass.
                case 201: {
                    b = (pos != rhs);
                    if (!b && selectContext.selectOperatorValue.length == 1) {
                        assert selectContext.fixedSelectResult == null;
                        selectContext.fixedSelectResult = Boolean.TRUE;
                    }
                    break;
                }
                // pos < rhs: the first failing position fixes FALSE. Example with rhs 3: 1 and 2
                // pass, while 3 and later items are rejected.
                case 202: {
                    b = (pos < rhs);
                    if (!b && selectContext.selectOperatorValue.length == 1) {
                        assert selectContext.fixedSelectResult == null;
                        selectContext.fixedSelectResult = Boolean.FALSE;

                        if (selectContext.owningOperator.childAsSTypeChecking != null) {
                            selectContext.owningOperator.childAsSTypeChecking.notifyFixedResultFalse(selectContext.scontext);
                        }
                    }
                    break;
                }
                // pos <= rhs: like 202, except the first failing position is rhs + 1.
                case 203:
                    b = (pos <= rhs);
                    if (!b && selectContext.selectOperatorValue.length == 1) {
                        assert selectContext.fixedSelectResult == null;
                        selectContext.fixedSelectResult = Boolean.FALSE;

                        if (selectContext.owningOperator.childAsSTypeChecking != null) {
                            selectContext.owningOperator.childAsSTypeChecking.notifyFixedResultFalse(selectContext.scontext);
                        }
                    }
                    break;
                // pos > rhs: the first passing position fixes TRUE. Example with rhs 3: 1 to 3 are
                // tested and rejected, and 4 and later pass.
                case 204:
                    b = (pos > rhs);
                    if (b && selectContext.selectOperatorValue.length == 1) {
                        assert selectContext.fixedSelectResult == null;
                        selectContext.fixedSelectResult = Boolean.TRUE;
                    }
                    break;
                // pos >= rhs: fixes TRUE at the first passing position, which with rhs 3 is
                // position 3.
                case 205:
                    b = (pos >= rhs);
                    if (b && selectContext.selectOperatorValue.length == 1) {
                        assert selectContext.fixedSelectResult == null;
                        selectContext.fixedSelectResult = Boolean.TRUE;
                    }
                    break;
                default:
                    // Not a positional comparisons operator
                    throw selectContext.scontext.plan.planExceptionFactory.createIntenalError();
            }
            selectContext.selectOperatorValue[contextIndex] = b ? BooleanValue.TRUE : BooleanValue.FALSE;
            selectContext.unmatchCount--;
        }

        public String getOperatorName() {
            return "ComparePositionalToConstantSelectOperator";
        }

        @Override
        public void log(LoggerContext loggerContext) throws XQueryException {
            loggerContext.attributes.put("currentValueIndex", Integer.toString(currentValueIndex));
            super.log(loggerContext);
        }
    }

    //
    // AttributeSelectOperator
    //

    public static class AttributeSelectOperator extends AbstractRefSelectOperator implements SourceListener {

        /**
         * Matches the attribute step against an element node and returns the slot value; it is
         * reset for each new source through streamableSourceChanged.
         */
        private final com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher attributeStepMatcher;

        public AttributeSelectOperator(String queryForLogging, PlanPrepareContext planPrepareContext, Step attributeStep, XQType type, MappedExpressionLocation loc) {
            super(queryForLogging, type, loc);
            attributeStepMatcher = new com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher(planPrepareContext, attributeStep, type, loc);
        }

        @Override
        void init(SelectContext selectContext) throws XQueryException {
            assert contextIndex >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
            selectContext.unmatchCount--;
            ValueRepresentation v = null;
            // A streamed item's current element is materialized directly for the match, which is
            // why this operator never asks for a materializing reader.
            if (selectContext.sitem.xsr != null) {
                v = attributeStepMatcher.match(PathSPhysOpImpl.materializeElement(selectContext.sitem.xsr, false));
            } else {
                assert selectContext.sitem.item instanceof NodeInfo;
                v = attributeStepMatcher.match((NodeInfo)selectContext.sitem.item);
            }
            assert v != null;
            selectContext.selectOperatorValue[contextIndex] = v;
        }

        @Override
        boolean requireMaterializingReader(SItem sitem) {
            return false;
        }
        
        @Override
        public void log(LoggerContext loggerContext) throws XQueryException {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            attributeStepMatcher.log(loggerContext.treeSerializer, loggerContext.attributes);
            loggerContext.endOperator();        }


        public String getOperatorName() {
            return "AttributeSelectOperator";
        }

        //
        // SourceListener
        //


        public boolean applyXmlProjection() {
            return false;
        }

        /**
         * Clears the matcher's state when the streamed source changes.
         */
        public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
            attributeStepMatcher.resetForNextSource();
        }
    }

    //
    // AttributePathSelectOperator
    //

    public static class AttributePathSelectOperator extends PathSelectOperator implements SourceListener {
        /**
         * Same matcher as in AttributeSelectOperator, but applied to every start element that the
         * projection tree matches inside the item.
         */
        private final com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher attributeStepMatcher;

        public AttributePathSelectOperator(String queryForLogging, PlanPrepareContext planPrepareContext, Step attributeStep, XQType type, MappedExpressionLocation loc) {
            super(queryForLogging, type, loc);
            attributeStepMatcher = new com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher(planPrepareContext, attributeStep, type, loc);
        }

        @Override
        void init(SelectContext selectContext) {
            super.init(selectContext);

            // Unlike the base class, the slot stays null after init; the first match fills it.
            assert selectContext.currentDepth >= 0;
            assert selectContext.selectOperatorValue[contextIndex] == null;
        }

        @Override
        public void match(StepListenerContext listenerContext) throws XQueryException {
            SelectContext selectContext = (SelectContext) listenerContext;

            // Only start element events are handled.
            if (selectContext.currentEvent != 1) {
                return;
            }
            // The current event is taken as a materialized element node, so that its attributes
            // stand in document order among the nodes built from the stream.
            NodeInfo element = (NodeInfo) selectContext.pxsr.getCurrentMaterializedEventAsItem();
            ValueRepresentation v = attributeStepMatcher.match(element);
            ValueRepresentation selectOperatorValue = selectContext.selectOperatorValue[contextIndex];
            // The first match stores its value; each later match appends to it, and the combined
            // length is checked against the declared quantifier. Example: with ZERO_OR_ONE, two
            // matches giving one attribute each make length 2 and throw the more-than-one error.
            // Length 0 throws only for ONE or ONE_OR_MORE.
            if (selectOperatorValue == null) {
                selectContext.selectOperatorValue[contextIndex] = v;
            } else {
                // there could be more then one match, append values
                Value first = Value.asValue(selectOperatorValue);
                Value second = Value.asValue(v);

                SequenceExtent se = new SequenceExtent(new AppendIterator(first.iterate(), new ValueExpression(second), null));
                int length = se.getLength();
                if (length == 0) {
                    if (this.quantifier == Quantifier.ONE || this.quantifier == Quantifier.ONE_OR_MORE) {
                        throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                    }
                } else if (length != 1 && (this.quantifier == Quantifier.ONE || this.quantifier == Quantifier.ZERO_OR_ONE)) {
                    throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);
                }
                selectContext.selectOperatorValue[contextIndex] = se;
            }
            // Updated on every match, not only the last one, so it holds the depth of the latest
            // matching element minus one.
            selectContext.lastMatchDepth = selectContext.currentDepth - 1;
        }

        @Override
        boolean requirePostQuantifierVerification() {
            return false;
        }

        @Override
        public void log(LoggerContext loggerContext) throws XQueryException {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            attributeStepMatcher.log(loggerContext.treeSerializer, loggerContext.attributes);
            loggerContext.endOperator();
        }

        public String getOperatorName() {
            return "AttributePathSelectOperator";
        }

        //
        // SourceListener
        //


        public boolean applyXmlProjection() {
            return false;
        }

        public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
            attributeStepMatcher.resetForNextSource();
        }
    }

    //
    // PathSelectOperator
    //

    public static class PathSelectOperator extends SelectOperator implements StepListener {
        /**
         * Quantifier of the declared type, read once. It decides whether a repeated match is an
         * error and whether a rejected item must be read to its end.
         */
        protected final int quantifier;

        public PathSelectOperator(String queryForLogging, XQType type, MappedExpressionLocation loc) {
            super(queryForLogging, type, loc);
            assert loc != null;
            quantifier = type.quantifier();
        }

        @Override
        void init(SelectContext selectContext) {
            assert contextIndex >= 0;
        }

        /**
         * Stores the first matching node and counts this operator as matched; the last operator to
         * match records its depth minus one as lastMatchDepth. A second match on the same item
         * throws the more-than-one error; the assert limits that case to single-valued
         * quantifiers.
         */
        @Override
        public void match(StepListenerContext listenerContext) throws XQueryException {
            SelectContext selectContext = (SelectContext) listenerContext;
            // The first match stores the current materialized event, which requires the projecting
            // reader to be materializing at that point; a leaf item is materialized at once.
            if (selectContext.selectOperatorValue[contextIndex] == null) {
                assert selectContext.pxsr.isMaterializing() || XQueryStreamReader.LevelModifier[selectContext.pxsr.getEventType()] == 0;
                selectContext.selectOperatorValue[contextIndex] = selectContext.pxsr.getCurrentMaterializedEventAsItem();
                selectContext.unmatchCount--;
                if (selectContext.unmatchCount == 0) {
                    assert selectContext.lastMatchDepth == -1;
                    selectContext.lastMatchDepth = selectContext.currentDepth - 1;
                }
            } else {
                assert quantifier == Quantifier.ONE || quantifier == Quantifier.ZERO_OR_ONE;
                throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);
            }
        }

        @Override
        final boolean requireMaterializingReader(SItem sitem) {
            // final: a path value is always stored as a materialized node, so any select using one
            // reads every item through a materializing reader.
            return true;
        }

        @Override
        final boolean requireProjectingReader() {
            return true;
        }

        @Override
        boolean requirePostQuantifierVerification() {
            // Only single-valued quantifiers need the rest of a rejected item read, so that a
            // second match there still raises its error.
            return quantifier == Quantifier.ONE || quantifier == Quantifier.ZERO_OR_ONE;
        }

        @Override
        boolean requireResultItem() {
            return false;
        }

        @Override
        void setResultItem(SelectContext selectContext) {
            assert false;
        }

        public String getOperatorName() {
            return "PathSelectOperator";
        }

        @Override
        public void log(LoggerContext loggerContext) throws XQueryException {
            addCommonLoggingAttributes(loggerContext);
            loggerContext.beginOperator(getOperatorName());
            loggerContext.endOperator();
        }

        /**
         * Named after its target variable when that is known, otherwise the default Object string.
         */
        public String toString() {
            return targetVariableName != null ? targetVariableName : super.toString(); 
        }

    }
}
