package com.qualabex.xquery.mediator.projection;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The XQueryStreamReader with projection. The reader reads from another reader and
 * applies the xpath in the tree structure that is also on this class.
 * When a tree structure matches, that place is returned.
 */
public abstract class ProjectingXQueryStreamReader extends AbstractProjectingStreamReaderImpl
        implements XQueryStreamReader, ProjectableXQueryStreamReader {
    private static final int ARRAY_SIZE = 13;
    private boolean closeDelegatingReader = false;

    protected ProjectableXQueryStreamReader delegate;
    private boolean atEnd;

    private String[] currentNamespaces;
    private int currentNamespaceCount;

    // stream returned by getStream(); closed together with this reader
    private XQueryStreamReader resumeStream;

    // relative depth while suspended
    private int suspendDepth;

    /**
     * @param tree  the tree structure to use to query the source stream
     * @throws com.qualabex.xquery.util.XQueryException
     *
     */
    public ProjectingXQueryStreamReader(Tree tree, StepListenerContext listenerContext)
            throws XQueryException {
        this(tree, listenerContext, null);
    }

    /**
     * @param tree  the tree structure to use to query the source stream
     * @throws com.qualabex.xquery.util.XQueryException
     *
     */
    public ProjectingXQueryStreamReader(Tree tree, StepListenerContext listenerContext, ProjectableXQueryStreamReader delegate)
            throws XQueryException {
        super(tree,
                listenerContext == null ? new StepListenerContext(new NamespacePolicy()) : listenerContext
        );
        reset(delegate);

        assert depthContext.stepContext.nsPolicy != null;

    }

    /**
     * reset this reader. The treestructure must be left intact.
     *
     * @param delegate the reader to project
     * @throws com.qualabex.xquery.util.XQueryException
     *
     */
    public void reset(ProjectableXQueryStreamReader delegate) throws XQueryException {
        super.reset();

        this.delegate = delegate;
        atEnd = false;
        currentNamespaces = null;
        currentNamespaceCount = 0;
        suspendDepth = 0;

        if (delegate != null) {
            // we can already check if we need to project or not
            projectCurrentEvent(true);
            // As in next(): a leaf at depth 0 is the whole of what this reader projects.
            atEnd = depthContext.stepContext.currentDepth == 0;
        }
    }

    public void projectCurrentEvent() throws XQueryException {
        projectCurrentEvent(false);
    }

    private void projectCurrentEvent(boolean advance) throws XQueryException {
        int et = depthContext.stepContext.currentEvent = delegate.getEventType();
        if (et != 0) {
            NodeEvaluator ne = advance ? eventType2NodeEvaluator[et] : currentNodeEvaluator[et];
            assert ne != null;
            NodeTest.MatchContext mc = eventType2MatchContext[et];
            if (mc != null)
                mc.filled = false;

            boolean match = ne.evaluateNode(mc);

            if (match && (depthContext.stepContext.currentEvent == 1)
                    && depthContext.stepContext.nsPolicy.preserveProjectedNodes) {
                int count = delegate.getNamespaceCount();
                for (int ix = 0; ix < count; ix++) {
                    depthContext.addNamespace(delegate.getNamespacePrefix(ix), delegate.getNamespaceURI(ix),
                            depthContext.stepContext.currentDepth
                    );
                }
            }
        }
    }

    protected int notifyProjectedStreamChanged(ProjectableXQueryStreamReader newProjectedReader) {
        assert (delegate == null) || (delegate.getEventType() == newProjectedReader.getEventType())
                || (((delegate.getEventType() == 13)
                && (newProjectedReader.getEventType() != 13)
        ));
        assert newProjectedReader != null;
        delegate = newProjectedReader;

        return (depthContext.stepContext.currentEvent = delegate.getEventType());
    }

    @Override
    final NodeTest.MatchContext createElementMatchContext() {
        return new ElementMatchContext();
    }

    @Override
    final NodeTest.MatchContext createPIMatchContext() {
        return new PIMatchContext();
    }

    @Override
    final NodeTest.MatchContext[] createEventType2MatchContext() {
        NodeTest.MatchContext[] eventType2MatchContext = new NodeTest.MatchContext[ARRAY_SIZE];

        eventType2MatchContext[1] = elementContext;
        eventType2MatchContext[2] = elementContext;
        eventType2MatchContext[3] = piContext;
        eventType2MatchContext[4] = NodeTest.MatchContext.AnyTextContext;
        eventType2MatchContext[5] = NodeTest.MatchContext.AnyCommentContext;
        eventType2MatchContext[6] = null;
        eventType2MatchContext[7] = NodeTest.MatchContext.AnyDocumentContext;
        eventType2MatchContext[8] = NodeTest.MatchContext.AnyDocumentContext;
        eventType2MatchContext[9] = null;
        eventType2MatchContext[10] = new NodeTest.MatchContext(NodeTest.BITMASK_ATTRIBUTE);
        eventType2MatchContext[11] = null;
        eventType2MatchContext[12] = NodeTest.MatchContext.AnyTextContext;

        return eventType2MatchContext;
    }

    @Override
    final NodeEvaluator[] createEventType2NodeEvaluator() {
        NodeEvaluator[] eventType2NodeEvaluator = new NodeEvaluator[ARRAY_SIZE];

        eventType2NodeEvaluator[1] = startNodeEvaluator;
        eventType2NodeEvaluator[2] = endNodeEvaluator;
        eventType2NodeEvaluator[3] = leafNodeEvaluator;
        eventType2NodeEvaluator[4] = leafNodeEvaluator;
        eventType2NodeEvaluator[5] = leafNodeEvaluator;
        eventType2NodeEvaluator[6] = null;
        eventType2NodeEvaluator[7] = startNodeEvaluator;
        eventType2NodeEvaluator[8] = endNodeEvaluator;
        eventType2NodeEvaluator[9] = null;
        eventType2NodeEvaluator[10] = leafNodeEvaluator;
        eventType2NodeEvaluator[11] = null;
        eventType2NodeEvaluator[12] = leafNodeEvaluator;

        return eventType2NodeEvaluator;
    }

    @Override
    final NodeEvaluator[] createEventType2CurrentNodeEvaluator() {
        NodeEvaluator currentStartLeafNodeEvaluator = new CurrentStartLeafNodeEvaluator();
        NodeEvaluator currentEndNodeEvaluator = new CurrentEndNodeEvaluator();
        NodeEvaluator[] eventType2NodeEvaluator = new NodeEvaluator[ARRAY_SIZE];

        eventType2NodeEvaluator[1] = currentStartLeafNodeEvaluator;
        eventType2NodeEvaluator[2] = currentEndNodeEvaluator;
        eventType2NodeEvaluator[3] = currentStartLeafNodeEvaluator;
        eventType2NodeEvaluator[4] = currentStartLeafNodeEvaluator;
        eventType2NodeEvaluator[5] = currentStartLeafNodeEvaluator;
        eventType2NodeEvaluator[6] = null;
        eventType2NodeEvaluator[7] = currentStartLeafNodeEvaluator;
        eventType2NodeEvaluator[8] = currentEndNodeEvaluator;
        eventType2NodeEvaluator[9] = null;
        eventType2NodeEvaluator[10] = null;
        eventType2NodeEvaluator[11] = null;
        eventType2NodeEvaluator[12] = currentStartLeafNodeEvaluator;

        return eventType2NodeEvaluator;
    }

    /**
     * Whether or not the delegating reader should be closed when this reader is closed.
     *
     * @param enable true to close the reader, false otherwise.
     */
    public final void setCloseDelegatingReader(boolean enable) {
        closeDelegatingReader = enable;
    }

    /**
     * @throws com.qualabex.xquery.util.XQueryException
     *
     */
    @Override
    public void close() throws XQueryException {
        atEnd = true;
        XQueryException ex = null;

        if (delegate != null) {
            try {
                tree.reset();
                if (closeDelegatingReader)
                    delegate.close();
                depthContext.stepContext.currentEvent = 0;
            } catch (XQueryException e) {
                ex = e;
            } finally {
                delegate = null;
            }
        }

        if (resumeStream != null) {
            try {
                resumeStream.close();
            } catch (XQueryException e) {
                if (ex == null)
                    ex = e;
            } finally {
                resumeStream = null;
            }
        }

        if (ex != null)
            throw ex;
    }

    /**
     * @return an int value according to the com.qualabex.xml.schema.BuiltInTypes.SCHEMA_TYPE_XXX constants that describes the atomic type
     *         that corresponds to the value returned by getAttributeObject().
     */
    @Override
    public final int getAttributeAtomicType(int index) {
        return 1;
    }

    /**
     * @return the number of attributes of the current element.
     */
    @Override
    public int getAttributeCount() {
        return delegate.getAttributeCount();
    }

    /**
     * @return the local name of the specified attribute, or null if no localName is available
     */
    @Override
    public String getAttributeLocalName(int index) {
        return delegate.getAttributeLocalName(index);
    }

    /**
     * @return the namespace URI of the specified attribute, or null if none is available
     */
    @Override
    public final String getAttributeNamespace(int index) {
        return delegate.getAttributeNamespace(index);
    }

    /**
     * @return always null; attribute node ids are not provided.
     */
    @Override
    public final Comparable getAttributeNodeId(int index) {
        return null;
    }

    /**
     * @return the string value of the specified attribute.
     */
    @Override
    public final Object getAttributeObject(int index) {
        return getAttributeValue(index);
    }

    /**
     * @return the prefix of the specified attribute, or null if none is available
     */
    @Override
    public final String getAttributePrefix(int index) {
        return delegate.getAttributePrefix(index);
    }

    /**
     * @return the value of the specified attribute
     */
    @Override
    public final String getAttributeValue(int index) {
        return delegate.getAttributeValue(index);
    }

    /**
     * @return the type of the current event
     */
    @Override
    public final int getEventType() {
        return depthContext.stepContext.currentEvent;
    }

    /**
     * @return the (local) name of the current event
     */
    @Override
    public final String getLocalName() {
        if (!elementContext.filled)
            elementContext.fill();
        return elementContext.localPart;
    }

    @Override
    public final String getNamespaceURI() {
        if (!elementContext.filled)
            elementContext.fill();
        return (elementContext.namespaceURI == "") ? null : elementContext.namespaceURI;
    }

    /**
     * @return always null; node ids are not provided.
     */
    @Override
    public Comparable getNodeId() {
        return null;
    }

    /**
     * @return always null; not supported by this reader.
     */
    @Override
    public final Object getObject() {
        assert depthContext.stepContext.currentEvent == 11;
        assert false;
        return null;
    }

    /**
     * @return the atomic type of the current event.
     */
    @Override
    public final int getObjectAtomicType() {
        assert (depthContext.stepContext.currentEvent == 11) ||
                (depthContext.stepContext.currentEvent == 1) ||
                (depthContext.stepContext.currentEvent == 10);
        return -2;
    }

    @Override
    public final String getPIData() {
        return delegate.getPIData();
    }

    @Override
    public final String getPITarget() {
        if (!piContext.filled)
            piContext.fill();
        return piContext.target;
    }

    @Override
    public final String getPrefix() {
        return delegate.getPrefix();
    }

    @Override
    public final String getText() {
        return delegate.getText();
    }

    @Override
    public final CharSlice getCharactersArray() {
        return delegate.getCharactersArray();
    }

    @Override
    public int next() throws XQueryException {
        if (atEnd) {
            close();
            return 0;
        }

        assert delegate != null;
        currentNamespaces = null;
        currentNamespaceCount = 0;
        int et;
        if (suspend) {
            et = depthContext.stepContext.currentEvent = delegate.next();
            while (et == 13) {
                et = notifyProjectedStreamChanged((ProjectableXQueryStreamReader) delegate.getStream());
            }
            NodeTest.MatchContext mc = eventType2MatchContext[et];
            if (mc != null)
                mc.filled = false;
            suspendDepth += LevelModifier[et];

            if (suspendDepth == 0) {
                // signal that this Step is over
                suspend = false;
                endNodeEvaluator.evaluateNode(null);
            } else
                depthContext.stepContext.currentDepth += LevelModifier[et];

            return et;
        } else {
            while (!atEnd) {
                et = depthContext.stepContext.currentEvent = delegate.next();
                if (et == 0) {
                    close();
                    return 0;
                }
                while (et == 13) {
                    et = notifyProjectedStreamChanged((ProjectableXQueryStreamReader) delegate.getStream());
                    if (et == 0) {
                        close();
                        return 0;
                    }
                }
                NodeEvaluator ne = eventType2NodeEvaluator[et];
                assert ne != null;
                NodeTest.MatchContext mc = eventType2MatchContext[et];
                if (mc != null)
                    mc.filled = false;
                if (ne.evaluateNode(mc)) {
                    if (et == 1) {
                        if (depthContext.stepContext.nsPolicy.preserveProjectedNodes
                                || (depthContext.ns[depthContext.stepContext.currentDepth] != null
                                && depthContext.ns[depthContext.stepContext.currentDepth][0] == "false"
                        )) {
                            int count = delegate.getNamespaceCount();
                            for (int ix = 0; ix < count; ix++) {
                                depthContext.addNamespace(delegate.getNamespacePrefix(ix), delegate.getNamespaceURI(ix),
                                        depthContext.stepContext.currentDepth
                                );
                            }
                            if (!depthContext.stepContext.nsPolicy.preserveProjectedNodes) {
                                // report the collected namespaces for this element
                                currentNamespaces = depthContext.ns[depthContext.stepContext.currentDepth];
                                currentNamespaceCount = (currentNamespaces.length - 1) / 2;

                                // do not modify the array shared with the parent depth
                                if (depthContext.ns[depthContext.stepContext.currentDepth] ==
                                        depthContext.ns[depthContext.stepContext.currentDepth - 1]) {
                                    String[] tmp = depthContext.ns[depthContext.stepContext.currentDepth];
                                    depthContext.ns[depthContext.stepContext.currentDepth] = new String[tmp.length];
                                    System.arraycopy(tmp, 0, depthContext.ns[depthContext.stepContext.currentDepth], 0, tmp.length);
                                }

                                depthContext.ns[depthContext.stepContext.currentDepth][0] = "true";
                            }
                        }
                    }

                    if (canSuspend()) {
                        assert suspendDepth == 0;
                        suspendDepth = LevelModifier[et];
                        suspend = suspendDepth != 0;
                    }

                    atEnd = depthContext.stepContext.currentDepth == 0;
                    return depthContext.stepContext.currentEvent;
                } else {
                    if (et == 1) {
                        // if no current step needs to evaluate the content,
                        // we can skip this element.
                        boolean canSkip = true;
                        CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
                        for (int stepIx = 0; stepIx < currentSteps.size; stepIx++)
                            if ((currentSteps.steps[stepIx].axis & Step.BITMASK_DESCENDANT) != 0) {
                                canSkip = false;
                                break;
                            }

                        if (canSkip)
                            skipElement();
                        else {
                            if (depthContext.stepContext.nsPolicy.preserveNonProjectedNodes) {
                                int count = delegate.getNamespaceCount();
                                for (int ix = 0; ix < count; ix++) {
                                    depthContext.addNamespace(delegate.getNamespacePrefix(ix), delegate.getNamespaceURI(ix),
                                            depthContext.stepContext.currentDepth
                                    );
                                }
                            }
                        }
                    }
                }
                atEnd = depthContext.stepContext.currentDepth == 0;
            }
            depthContext.stepContext.currentEvent = 0;
            return depthContext.stepContext.currentEvent;
        }
    }

    @Override
    public final int getNamespaceCount() {
        if (currentNamespaces == null)
            return delegate.getNamespaceCount();
        else
            return currentNamespaceCount;
    }

    @Override
    public final String getNamespacePrefix(int index) {
        if (currentNamespaces == null)
            return delegate.getNamespacePrefix(index);
        else
            return currentNamespaces[1 + index * 2];
    }

    @Override
    public final String getNamespaceURI(int index) {
        if (currentNamespaces == null)
            return delegate.getNamespaceURI(index);
        else
            return currentNamespaces[2 + index * 2];
    }

    @Override
    public final XQueryStreamReader getStream() {
        return resumeStream;
    }

    @Override
    public final void setResumeStream(XQueryStreamReader resumeStream) {
        this.resumeStream = resumeStream;
    }

    private final class ElementMatchContext extends NodeTest.MatchContext {
        public ElementMatchContext() {
            super(NodeTest.BITMASK_ELEMENT);
            filled = false;
        }

        @Override
        public void fill() {
            localPart = delegate.getLocalName();
            assert localPart != null;
            namespaceURI = delegate.getNamespaceURI();
            namespaceURI = (namespaceURI == null) ? "" : namespaceURI;
            filled = true;
        }
    }

    private final class PIMatchContext extends NodeTest.MatchContext {
        public PIMatchContext() {
            super(NodeTest.BITMASK_PI);
            filled = false;
        }

        @Override
        public void fill() {
            target = delegate.getPITarget();
            filled = true;
        }
    }

    @Override
    public final void preserveNamespaces() throws XQueryException {
        int count = delegate.getNamespaceCount();
        for (int ix = 0; ix < count; ix++)
            depthContext.addNamespace(delegate.getNamespacePrefix(ix), delegate.getNamespaceURI(ix),
                    depthContext.stepContext.currentDepth
            );

        String[] ns = depthContext.ns[depthContext.stepContext.currentDepth];
        if ((ns != null) && (ns.length != 0))
            ns[0] = "false";
    }

    @Override
    public final boolean supportsSkipElement() {
        return true;
    }

    @Override
    public final void skipElement() throws XQueryException {
        assert depthContext.stepContext.currentEvent == 1;
        assert delegate.getEventType() == 1;

        boolean applyProjection = false;
        if (!suspend) {
            // the content must still be projected if a current step looks into it
            CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
            for (int stepIx = 0; stepIx < currentSteps.size; stepIx++)
                if ((currentSteps.steps[stepIx].axis & Step.BITMASK_DESCENDANT) != 0) {
                    applyProjection = true;
                    break;
                }
        } else {
            suspendDepth += LevelModifier[2];
            if (suspendDepth == 0) {
                // end of suspension
                suspend = false;
            }
            assert !applyProjection;
        }

        if (applyProjection) {
            // read through the element with projection applied
            int startDepth = depthContext.stepContext.currentDepth;
            do {
                next();
            } while (depthContext.stepContext.currentDepth >= startDepth);
        } else {
            if (!delegate.supportsSkipElement()) {
                int et = delegate.getEventType();
                assert et == 1;
                int depth = LevelModifier[et];
                do {
                    et = delegate.next();
                    while (et == 13) {
                        et = notifyProjectedStreamChanged((ProjectableXQueryStreamReader) delegate.getStream());
                    }
                    depth += LevelModifier[et];
                } while ((depth != 0) && (et != 0));
                assert et == 2;

                depthContext.stepContext.currentEvent = 2;
                if (suspend) {
                    if (suspendDepth == 0) {
                        // end of suspension
                        suspend = false;
                        endNodeEvaluator.evaluateNode(null);
                    } else
                        depthContext.stepContext.currentDepth += LevelModifier[depthContext.stepContext.currentEvent];

                } else
                    endNodeEvaluator.evaluateNode(null);
            } else {
                delegate.skipElement();
                depthContext.stepContext.currentEvent = 2;
                if (suspend) {
                    if (suspendDepth == 0) {
                        // end of suspension
                        suspend = false;
                        endNodeEvaluator.evaluateNode(null);
                    } else
                        depthContext.stepContext.currentDepth += LevelModifier[depthContext.stepContext.currentEvent];
                } else
                    endNodeEvaluator.evaluateNode(null);
            }
        }

        assert delegate.getEventType() == 2;
        assert depthContext.stepContext.currentEvent == 2;
    }

    /**
     * Match context for an attribute step: selects the attributes of an element, either from a
     * stream reader positioned on the start element or from a node, and checks the result
     * against the quantifier of the expected type.
     */
    public static class AttributeStepMatcher extends NodeTest.MatchContext {
        private final Step attributeStep;
        private final Configuration configuration;
        private final MappedExpressionLocation loc;
        private XQType type;
        private int quantifier;

        private XQueryStreamReader xsr;
        private NodeInfo attribute;
        private int attributeIndex;

        /**
         * Constructor
         *
         * @param planPrepareContext the plan prepare context
         * @param attributeStep      the attribute step
         * @param type               the type
         * @param loc                the expression location, needed for Exception purposes.
         */
        public AttributeStepMatcher(PlanPrepareContext planPrepareContext, Step attributeStep, XQType type,
                                    MappedExpressionLocation loc) {
            super(NodeTest.BITMASK_ATTRIBUTE);

            assert attributeStep != null;
            assert attributeStep.axis == Step.BITMASK_ATTRIBUTE;
            this.attributeStep = attributeStep;

            assert planPrepareContext != null;
            this.configuration =
                    planPrepareContext.getExpressionEvaluator().getConfiguration();
            assert type != null;
            this.type = type;
            this.quantifier = type.quantifier();
            assert loc != null;
            this.loc = loc;
        }

        public ValueRepresentation match(XQueryStreamReader xsr, NamePool namePool) throws XQueryException {
            assert xsr != null;
            assert xsr.getEventType() == 1;
            assert (this.xsr == null) && (this.attribute == null);
            assert namePool != null;

            int nrOfAttributes = xsr.getAttributeCount();
            if (nrOfAttributes == 0) {
                if ((quantifier != Quantifier.ONE) && (quantifier != Quantifier.ONE_OR_MORE))
                    return EmptySequence.getInstance();
                else
                    throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
            }
            try {
                ValueRepresentation v = null;
                this.xsr = xsr;
                if (attributeStep.nodeTest.matcher == null) {
                    if (nrOfAttributes == 1) {
                        v = materializeAttribute(0, namePool);
                    } else {
                        assert nrOfAttributes > 1;
                        if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ZERO_OR_ONE))
                            throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);

                        NodeInfo[] nodes = new NodeInfo[nrOfAttributes];
                        for (attributeIndex = 0; attributeIndex < nrOfAttributes; attributeIndex++)
                            nodes[attributeIndex] = materializeAttribute(attributeIndex, namePool);

                        v = new SequenceExtent(nodes);
                    }
                } else {
                    if (nrOfAttributes == 1) {
                        filled = false;
                        attributeIndex = 0;
                        if (attributeStep.nodeTest.matcher.matcher.matches(this))
                            v = materializeAttribute(0, namePool);
                        else {
                            if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ONE_OR_MORE))
                                throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                            else
                                v = EmptySequence.getInstance();
                        }
                    } else {
                        NodeInfo[] nodes = new NodeInfo[nrOfAttributes];
                        int index = 0;
                        for (attributeIndex = 0; attributeIndex < nrOfAttributes; attributeIndex++) {
                            filled = false;
                            if (attributeStep.nodeTest.matcher.matcher.matches(this)) {
                                nodes[index++] = materializeAttribute(attributeIndex, namePool);
                            }
                        }
                        if (index == 0) {
                            if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ONE_OR_MORE))
                                throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                            else
                                v = EmptySequence.getInstance();
                        } else if (index == 1)
                            v = nodes[0];
                        else {
                            assert index > 1;
                            if ((quantifier == Quantifier.ONE) ||
                                    (quantifier == Quantifier.ZERO_OR_ONE)) {
                                throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);
                            }

                            v = new SequenceExtent(nodes, 0, index);
                        }
                    }
                }
                assert v != null;
                return v;
            } finally {
                this.xsr = null;
            }
        }

        public ValueRepresentation match(NodeInfo element) throws XQueryException {
            assert element != null;
            assert element.getNodeKind() == Type.ELEMENT;
            assert (this.xsr == null) && (this.attribute == null);

            AxisIterator iter = element.iterateAxis(Axis.ATTRIBUTE);
            if (attributeStep.nodeTest.matcher == null) {
                NodeInfo attr0 = (NodeInfo) iter.next();
                if (attr0 == null) {
                    if ((quantifier != Quantifier.ONE) && (quantifier != Quantifier.ONE_OR_MORE))
                        return EmptySequence.getInstance();
                    else
                        throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                } else {
                    NodeInfo attr = (NodeInfo) iter.next();
                    if (attr == null) {
                        return attr0;
                    } else {
                        if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ZERO_OR_ONE))
                            throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);

                        return new SequenceExtent(iter.getAnother());
                    }
                }
            } else {
                ValueRepresentation v = null;
                NodeInfo attr0 = (NodeInfo) iter.next();
                if (attr0 == null) {
                    if ((quantifier != Quantifier.ONE) && (quantifier != Quantifier.ONE_OR_MORE))
                        return EmptySequence.getInstance();
                    else
                        throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                } else {
                    NodeInfo attr = (NodeInfo) iter.next();
                    if (attr == null) {
                        filled = false;
                        attribute = attr0;
                        if (attributeStep.nodeTest.matcher.matcher.matches(this)) {
                            v = attr0;
                        } else {
                            if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ONE_OR_MORE))
                                throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                            else
                                v = EmptySequence.getInstance();
                        }
                        attribute = null;
                    } else {
                        List matchedAttributes = new ArrayList();

                        filled = false;
                        attribute = attr0;
                        if (attributeStep.nodeTest.matcher.matcher.matches(this)) {
                            matchedAttributes.add(attribute);
                        }

                        for (; attr != null; attr = (NodeInfo) iter.next()) {
                            filled = false;
                            attribute = attr;
                            if (attributeStep.nodeTest.matcher.matcher.matches(this)) {
                                matchedAttributes.add(attribute);
                            }
                        }
                        attribute = null;

                        int length = matchedAttributes.size();
                        if (length == 0) {
                            if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ONE_OR_MORE))
                                throw MediatorMessage.createZeroQuantifierException(type.toDisplayType().toString(), loc);
                            else
                                v = EmptySequence.getInstance();
                        } else if (length == 1) {
                            v = (ValueRepresentation) matchedAttributes.get(0);
                        } else {
                            assert length > 1;
                            if ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ZERO_OR_ONE)) {
                                throw MediatorMessage.createMoreThanOneQuantifierException(type.toDisplayType().toString(), loc);
                            }

                            v = new SequenceExtent(matchedAttributes);
                        }
                    }
                }
                assert v != null;
                return v;
            }
        }

        @Override
        public void fill() {
            if (xsr != null) {
                assert attributeIndex >= 0;
                localPart = xsr.getAttributeLocalName(attributeIndex);
                String s = xsr.getAttributeNamespace(attributeIndex);
                namespaceURI = (s == null ? "" : s);
            } else {
                assert attribute != null;
                localPart = attribute.getLocalPart();
                namespaceURI = attribute.getURI();
                namespaceURI = (namespaceURI == null ? "" : namespaceURI);
            }
            filled = true;
        }

        public void resetForNextSource() {
            attributeStep.nodeTest.reset();
        }

        private NodeInfo materializeAttribute(int index, NamePool namePool) {
            assert xsr != null;
            assert namePool != null;
            assert index >= 0;

            Orphan attr = new Orphan(configuration);
            attr.setNodeKind(Type.ATTRIBUTE);
            attr.setTypeAnnotation(BuiltInType.ellefen2saxon(xsr.getAttributeAtomicType(index)));
            String prefix = xsr.getAttributePrefix(index);
            if (prefix == null)
                prefix = "";
            String uri = xsr.getAttributeNamespace(index);
            if (uri == null)
                uri = "";
            int nameCode = namePool.allocate(prefix, uri, xsr.getAttributeLocalName(index));
            attr.setNameCode(nameCode);
            attr.setStringValue(xsr.getAttributeValue(index));

            return attr;
        }

        public void log(TreeSerializer treeSerializer, Map attributes) {
            attributeStep.log(treeSerializer, attributes);
        }
    }

}
