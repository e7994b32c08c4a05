package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.mediator.projection.NamespacePolicy;
import com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader.AttributeStepMatcher;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.mediator.projection.Step;
import com.qualabex.xquery.mediator.projection.StepListenerContext;
import com.qualabex.xquery.mediator.projection.Tree;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Streaming path operator: evaluates a path expression over the items of its
 * child operator by projecting each item's event stream against the
 * projection tree. Matches may also be reported by listeners of other plans
 * (foreign listeners) sharing the same projection.
 */
class PathSPhysOpImpl extends SPhysicalOperatorImpl
		implements STypeChecker.STypeChecking {
	/**
	 * Quantifier value for "more than one item". The quantifier steps 0, then 1, then this value,
	 * so checkQuantifier only ever receives 0, 1 or NO_MATCH.
	 */
	private static final int NO_MATCH = Integer.MAX_VALUE;

	private final short planId;
	private final SExecutionContext.PlanExceptionFactory planExceptionFactory;
	private final SPhysicalOperator child;
	private STypeChecker.SType typeCheck;
	private Tree tree;
	private Step[] firstSteps;
	private final PathListener stepListener = new PathListener();
	private boolean matchesSelf;
	private final boolean allowForeignListerers;
	private final AttributeStepMatcher attrMatcher;

	public PathSPhysOpImpl(PlanPrepareContext planPrepareContext,
			final SExecutionContext.PlanExceptionFactory planExceptionFactory, final int opId,
			final String targetVariable, final String queryForLogging,
			final SPhysicalOperator child, final Tree tree,
			final Step[] firstSteps, final Step[] lastSteps,
			final boolean allowForeignListerers) throws XQueryException {
		super(opId, targetVariable, queryForLogging);
		this.planId = this.getPlanId();
		assert planExceptionFactory != null;
		this.planExceptionFactory = planExceptionFactory;
		assert child != null;
		this.child = child;
		assert tree != null;
		this.tree = tree;
		this.firstSteps = firstSteps;
		this.allowForeignListerers = allowForeignListerers;
		assert lastSteps != null;
		// Only the first last step gets this operator's listener.
		Step stepToRegister = lastSteps[0];
		if (stepToRegister.hasAttributeAxis()) {
			// Register the listener on the parent step instead (elements
			// that may contain attributes); the attributes are then matched
			// separately.
			Step attrStep = stepToRegister;
			stepToRegister = stepToRegister.getParent(tree);
			assert stepToRegister != null;
			attrMatcher = new AttributeStepMatcher(planPrepareContext,
					attrStep, XQType.itemStar, MappedExpressionLocation.NoLocation);
		} else {
			attrMatcher = null;
		}
		stepToRegister.addListener(this.stepListener);
	}

	@Override
	public void setTypeCheck(final STypeChecker.SType typeCheck) {
		// The type check may be set at most once.
		assert this.typeCheck == null && typeCheck == null || this.typeCheck == null
				&& typeCheck != null;
		this.typeCheck = typeCheck;
	}

	@Override
	public boolean hasTypeCheck() {
		return this.typeCheck != null;
	}

	@Override
	public void notifyFixedResultFalse(final SExecutionContext scontext) {
		// Without foreign listeners there is no shared context to update.
		if (this.allowForeignListerers) {
			final PathContext context = (PathContext) scontext.shared.headerBodyContext[this.planId];
			assert context != null;
			context.foreignEnabled = false;
			if (context.nodeQueue != null) {
				context.nodeQueue.clearQueue();
			}
		}
	}

	/**
	 * Clones the projection tree for execution, keeps only this operator's
	 * listener and the permitted foreign listeners, and optimizes the tree.
	 * 
	 * @throws XQueryException
	 */
	public void prepareForExecution(final boolean projectAllDescendantNodes,
			final SExecutionPlan parentPlan)
			throws XQueryException {
		// With no first steps the whole tree is cloned. Because firstSteps is cleared at the end
		// of this method, any later call always takes this branch.
		if (this.firstSteps == null) {
			this.tree = this.tree.cloneTree(true);
			this.firstSteps = this.tree.getFirstSteps();
		} else {
			this.tree = Tree.cloneStepsAsSubtree(this.firstSteps,
					this.queryForLogging, true);
			assert this.tree.getFirstSteps().length == this.firstSteps.length;
			this.firstSteps = this.tree.getFirstSteps();
			for (int ix = 0; ix < this.firstSteps.length; ix++) {
				// The cloned first steps become self nodes, so the subtree is matched starting at
				// each item itself.
				this.firstSteps[ix].makeSelfNode();
			}
		}
		final PrepareFunctor f = new PrepareFunctor(parentPlan);
		final UnsynchronizedStack ancestors = new UnsynchronizedStack();
		for (int ix = 0; ix < this.firstSteps.length; ix++) {
			this.firstSteps[ix].visit(this.tree, ancestors, f);
		}
		// This operator's listener must survive pruning, otherwise next() could never report a
		// match.
		assert f.stepWithMyListener != null;
		if (projectAllDescendantNodes) {
			f.stepWithMyListener.projectAllDescendantNodes();
		}
		ProjectionFactory.optimize(this.tree);
		
		this.firstSteps = null;	
		
		// Whether a first step carrying listeners matches the self axis.
		this.matchesSelf = false;
		final Step[] firstSteps2 = this.tree.getFirstSteps();
		
		for (int ix = 0; ix < firstSteps2.length; ix++) {
			// Only first steps that still carry listeners after optimization count.
			if (firstSteps2[ix].hasListeners(true)
					&& firstSteps2[ix].hasSelfAxis()) {
				this.matchesSelf = true;
				break;
			}
		}
	}
	
	/**
	 * Helper class for prepareForExecution().
	 */
	private class PrepareFunctor implements Step.VisitFunctor {	
		SExecutionPlan parentPlan;
		Step stepWithMyListener = null;
		final SStepListener myListener = PathSPhysOpImpl.this.stepListener;
		final short myPlanId = myListener.getPlanId();
		final short myOperatorId = myListener.getOperatorId();

		PrepareFunctor(SExecutionPlan parentPlan) {
			this.parentPlan = parentPlan;
		}
		
		@Override
		public void visit(final Tree tree,
				final UnsynchronizedStack ancestors, final Step step) {
			// The set is per visited step, so each foreign plan keeps at most one listener on each
			// step.
			Set encounteredForeignPlans = null; // lazy instantiation of set
			for (final ListIterator iter = step.iterateListeners(); iter
					.hasNext();) {
				final SStepListener listener = (SStepListener) iter.next();
				final short listenerPlanId = listener.getPlanId();
				if (listenerPlanId == this.myPlanId) {
					if (listener.getOperatorId() == this.myOperatorId) {
						this.stepWithMyListener = step;
					} else {
						// Listeners of other operators of the same plan are dropped from this
						// clone.
						iter.remove();
					}
				} else if (!PathSPhysOpImpl.this.allowForeignListerers) {
					// Foreign listeners are not allowed for this operator.
					iter.remove();
				} else {
					if (encounteredForeignPlans == null) {
						encounteredForeignPlans = new HashSet();
					}
					Short planId = new Short(listenerPlanId);
					if (encounteredForeignPlans.contains(planId)) {
						iter.remove();
						continue;
					}
					encounteredForeignPlans.add(planId);
					SForeignStepListener foreignStepListener = listener
							.asForeignStepListener();
					if (foreignStepListener == null) {
						// The foreign plan offers no foreign listener.
						iter.remove();
					} else {
						// The foreign listener replaces the original one and is also registered
						// with the parent plan.
						iter.set(foreignStepListener);
						assert parentPlan != null;
						parentPlan.addForeignListener(foreignStepListener);
					}
				}
			}
		}
	}
	
	@Override
	public void execute(final SExecutionContext scontext) throws XQueryException {
		PathContext context = (PathContext) scontext.operatorContext[this.contextIndex];
		// With foreign listeners the context is shared through headerBodyContext[planId]. It may
		// already have been created by ForeignPathListener.nextForeignResult.
		if (this.allowForeignListerers && context == null) {
			scontext.operatorContext[this.contextIndex] = context = (PathContext) scontext.shared.headerBodyContext[this.planId];
			// Items returned by a non-root operator need their name codes interned.
			if (scontext.plan.root != this) {
				scontext.shared.materializingContext.needNamecodeInterning = true;
			}
		} else if (!this.allowForeignListerers && context != null) {
			// In the foreign case the quantifier is not reset here. resetForeign does that
			// instead.
			context.currentQuantifier = 0;
		}
		if (context == null) {
			scontext.operatorContext[this.contextIndex] = context = new PathContext(
					scontext.shared, this.tree);
			if (scontext.plan.root != this) {
				scontext.shared.materializingContext.needNamecodeInterning = true;
			}
			if (this.allowForeignListerers) {
				scontext.shared.headerBodyContext[this.planId] = context;
			}
		} else {
			context.reset();
		}
		if (this.attrMatcher != null) {
			// Attribute matching needs a materializer.
			scontext.shared.materializingContext.ensureMaterializer();
		}
		this.child.execute(scontext);
	}
	
	@Override
	public boolean applyXmlProjection() {
		return true;
	}	
	
	@Override
	public void streamableSourceChanged(final SExecutionContext scontext)
			throws XQueryException {
		// The projection tree state belongs to one source and must not leak into the next.
		this.tree.reset();
		if (this.attrMatcher != null) {
			this.attrMatcher.resetForNextSource();
		}
	}
	
	@Override
	public SValueRepresentation next(final SExecutionContext scontext) throws XQueryException {
		assert scontext != null;
		final PathContext context = (PathContext) scontext.operatorContext[this.contextIndex];
		assert context != null;
		if (context.atEnd) {
			return null;
		}
		// Another plan read the stream on past this path's reader, to the end of nodes the reader
		// had queued for it: unless this path's foreign queue leads there, the reader of an element
		// path is restarted where the stream stands, as it is when that queue drains.
		if (context.overtaken) {
			context.overtaken = false;
			if (this.attrMatcher == null && context.childSequence != null
					&& (context.foreignNodeQueue == null || !context.foreignNodeQueue.hasItems)) {
				this.restartReader(context);
			}
		}
		// When the reader is still at the returned node's depth on an event that opens a level,
		// step once. The loop below then reads until the depth falls back to endDepth. Matches
		// found while skipping are queued by PathListener.match, because obj1 is null and
		// currentDepth > endDepth at that point.
		if (context.currentDepth == context.endDepth
				&& XQueryStreamReader.LevelModifier[context.currentEvent] > 0) {
			assert context.sitem.xsr != null;
			context.sitem.xsr.next();
		}
		// Skip the rest of the previously returned node.
		while (context.currentDepth > context.endDepth) {
			assert context.sitem.xsr != null;
			context.sitem.xsr.next();
		}

		context.nsPolicy.preserveProjectedNodes = true;
		SItem next = null;
		// Items queued by foreign listeners are served before anything else but the nodes queued
		// below the node this path handed out last, which precede them. When one is taken while
		// the reader that queued them stands inside them (partially materialized), the nodes still
		// open are first read to their end in the tree they are built in, so the node is handed
		// out itself and not as a second copy, and the open ancestors queued before the last one
		// are handed out whole too: a later operator (a filter) reads into each node it is given.
		if (context.foreignNodeQueue != null && context.foreignNodeQueue.hasItems
				&& (context.nodeQueue == null || !context.nodeQueue.hasItems)) {
			final Item item = context.foreignNodeQueue.popAsItem();
			if (!context.foreignNodeQueue.hasItems
					|| context.foreignXsr != null && context.foreignXsr.isPartiallyMaterialized()) {
				final SXQueryStreamReader xsr = context.foreignXsr;
				context.foreignXsr = null;
				if (xsr != null && xsr.isPartiallyMaterialized() && context.childSequence == null
						&& !context.foreignNodeQueue.hasItems
						&& xsr.getCurrentDepth() < context.foreignDepth) {
					// This path's own reader has not started and the stream stands past the node's
					// end: the reader of the plan that queued the node read it and reads on from
					// there, so the stream is not moved under it. What is still open is closed as is
					// when this path's listener opened it; the nodes another path queued stay open.
					if (context.foreignOwnMaterialization) {
						xsr.endMaterialization(true);
					}
				} else if (xsr != null && xsr.isPartiallyMaterialized()) {
					// The reader that queued the nodes stands inside them: it is passed.
					context.foreignReaderContext.overtaken = true;
					// Read the node and the nodes still open around it to their end into the tree
					// they are built in, and hand out the node itself. Past the closing events the
					// stream stands on, they are read by this path's own reader, started where the
					// stream stands, which queues the matches that follow in them; the node the
					// stream stands on, the last one queued, is not queued again. The reader is
					// started anew also within an item, which other plans read on past.
					while (xsr.isPartiallyMaterialized()
							&& XQueryStreamReader.LevelModifier[xsr.getEventType()] < 0) {
						xsr.next();
					}
					if (xsr.isPartiallyMaterialized()) {
						// The foreign nodes still queued precede the nodes the read-on queues.
						while (context.foreignNodeQueue.hasItems) {
							if (context.nodeQueue == null) {
								context.nodeQueue = new SaxonItemMatchQueue();
							}
							context.nodeQueue.push(context.foreignNodeQueue.popAsItem());
						}
						if (context.childSequence == null) {
							context.childValue = this.child.next(scontext);
						}
						context.childSequence = context.childValue.iterate();
						context.projectingReader.reset(context.childSequence.nextItem().xsr);
						context.sitem.xsr = context.projectingReader;
						context.endDepth = isSameNode(xsr.getNodeId(), context.foreignNodeId)
								? xsr.getCurrentDepth() : 0;
						while (context.projectingReader.isDepthCorrecting()) {
							context.projectingReader.next();
						}
						context.endDepth = 0;
						while (xsr.isPartiallyMaterialized()) {
							context.projectingReader.next();
						}
						context.endDepth = context.currentDepth;
					}
				} else if (xsr != null && context.childSequence != null) {
					// The node is read to its end and the stream stands past it, depths ahead of this
					// path's own reader within its item: unless the stream is past the item too, the
					// reader is restarted where the stream stands.
					this.restartReader(context);
				}
			}
			if (scontext.shared.materializingContext.needNamecodeInterning) {
				return new SItem(
						scontext.shared.materializingContext
						.createSaxonToSXQueryStreamReader(item));
			} else {
				return new SItem(item);
			}
		}
		if (context.nodeQueue != null && context.nodeQueue.hasItems) {
			final Item item = context.nodeQueue.popAsItem();
			if (scontext.shared.materializingContext.needNamecodeInterning) {
				next = new SItem(
						scontext.shared.materializingContext
						.createSaxonToSXQueryStreamReader(item));
			} else {
				next = new SItem(item);
			}
		} else if (!this.allowForeignListerers || context.currentQuantifier != 1
				|| !this.typeCheck.atMostOne()) {
			context.sitem.clear();
			boolean listenerContextStateReset = false;
			try {
				catchUnderflow: while (true) {
					if (context.currentDepth != 0 || listenerContextStateReset && context.b1) {
						if (!listenerContextStateReset) {
							// With obj1 set to this listener, PathListener.match only raises b1
							// instead of queueing the node. This is how the scan below detects its
							// own match.
							context.obj1 = this.stepListener;
							context.b1 = false; // set to true by the listener on a match
							listenerContextStateReset = true;
							context.sitem.xsr = context.projectingReader;
							// When a listened first step uses the self axis, the current event is
							// projected again so a self match on it is reported. Attribute matching
							// stops the scan on the element whose attributes were returned, so that
							// event is not projected again.
							if (this.matchesSelf && this.attrMatcher == null && XQueryStreamReader.LevelModifier[context.currentEvent] != 0) {
								context.projectingReader.projectCurrentEvent();
							}
							// When another plan read the shared stream on past the element whose attributes
							// this scan handed out last, the reader is restarted where the stream stands, as
							// above after a foreign node, and the element it stands on is matched here.
							if (this.attrMatcher != null && context.nodeId != null) {
								final Comparable nodeId = context.nodeId;
								context.nodeId = null;
								if (!isSameNode(context.projectingReader.getNodeId(), nodeId)) {
									final SSequence childSequence = context.childValue.iterate();
									final SItem childItem = childSequence.nextItem();
									if (childItem != null) {
										context.childSequence = childSequence;
										context.projectingReader.reset(childItem.xsr);
										while (context.projectingReader.isDepthCorrecting()) {
											context.projectingReader.next();
										}
									}
								}
							}
						}
						// Stops on a match, on event type 0, or when the depth drops to zero,
						// which means this source is exhausted.
						while (context.currentEvent != 0
								&& !context.b1 && context.currentDepth > 0) {
							context.sitem.xsr.next();
						}
						if (context.b1) {
							if (this.attrMatcher == null) {
								// The element its foreign listener queued is not matched again: the plan
								// that took it from a built tree stopped on its start, where this one resumes.
								if (isSameNode(context.sitem.xsr.getNodeId(), context.foreignNodeId)) {
									context.b1 = false;
									continue;
								}
								// Recording the match depth lets the next call skip the rest of
								// this node.
								context.endDepth = context.currentDepth;
								// Foreign matches stay off until the reader returns to endDepth, where
								// PathProjectingXQueryStreamReader.next turns them back on. A node that
								// opens no level (a text or attribute item) or that is built whole
								// already (an item of a filtered let, which its consumer takes without
								// reading on) is not read on through the reader, so they stay on: another
								// plan may read on from it. The node is kept as the last one its foreign
								// listener queued, so that plan does not queue it again, as in attribute mode.
								if (XQueryStreamReader.LevelModifier[context.currentEvent] > 0
										&& (!context.projectingReader.isMaterializing()
										|| context.projectingReader.isPartiallyMaterialized())) {
									context.foreignEnabled = false;
									// Kept so that the foreign listener sees whether the stream still stands on it.
									context.nodeId = context.sitem.xsr.getNodeId();
								} else if (this.allowForeignListerers) {
									context.foreignNodeId = context.projectingReader.getNodeId();
								}
								// An attribute item matched on itself is handed out as the item, as in
								// attribute mode: its reader materializes no attribute event.
								if (context.currentEvent == 10) {
									context.sitem.item = context.projectingReader.getProjectedStream()
											.getCurrentMaterializedEventAsItem();
									context.sitem.xsr = null;
								}
							} else {
								// Attributes are matched only on event type 1, and not again on the
								// element whose attributes a foreign listener queued. Otherwise
								// sitem.item stays null and the scan resumes.
								if (context.currentEvent == 1
										&& !isSameNode(context.sitem.xsr.getNodeId(), context.foreignNodeId)) {
									context.sitem.item = this
											.matchAttributesAndReturnFirst(context,
													context.sitem.xsr,
													context.nodeQueue);
								}
								if (context.sitem.item == null) {
									// No attribute matched. Clearing the flag makes the next pass
									// reset b1 before scanning on.
									listenerContextStateReset = false;
									continue;
								} else {
									// An attribute result is returned as an item, never as a
									// reader, so foreign matches stay on: another plan may read on
									// from this element. Its foreign listener does not queue the
									// attributes of the element again, and the next scan restarts the
									// reader if the stream no longer stands on the element.
									if (this.allowForeignListerers) {
										context.foreignNodeId = context.nodeId = context.sitem.xsr.getNodeId();
									}
									context.sitem.xsr = null;
								}
							}
							next = context.sitem;
							break;
						} else {
							context.sitem.xsr = null;
						}
					}
					if (context.childSequence == null) {
						final SValueRepresentation val = this.child.next(scontext);
						if (val == null) {
							break catchUnderflow;
						}
						context.childValue = val;
						context.childSequence = val.iterate();
					}
					final SItem childItem = context.childSequence.nextItem();
					if (childItem == null) {
						context.childSequence = null;
						continue;
					}
					// A child item carries exactly one of item or reader.
					assert (childItem.item == null) ^ (childItem.xsr == null);
					SXQueryStreamReader xsr = childItem.xsr;
					if (xsr == null) {
						assert childItem.item != null;
						xsr = scontext.shared.materializingContext
						.createSaxonToSXQueryStreamReader(childItem.item);
					}
					assert xsr != null;
					// Skip events that close a level.
					for (int et = xsr.getEventType(); XQueryStreamReader.LevelModifier[et] < 0; et = xsr
							.next()) {
					}
					context.nsPolicy.preserveNonProjectedNodes = true;
					context.nsPolicy.preserveProjectedNodes = true;
					context.obj1 = this.stepListener;
					context.b1 = false;
					listenerContextStateReset = true;
					context.sitem.xsr = context.projectingReader;
					context.projectingReader.reset(xsr);
					// The last queued node restarts for every child item; the cardinality count
					// runs over the items of all of them.
					context.nodeId = null;
				}
			} finally {
				// Cleared even on an exception, so that later listener calls queue nodes instead
				// of raising b1.
				context.obj1 = null;
			}
		}
		if (next != null) {
			if (this.typeCheck != null) {
				// The first item sets 1 and any further item sets NO_MATCH, so the type check can
				// fail as soon as a second item appears.
				context.currentQuantifier = context.currentQuantifier == 0 ? 1 : NO_MATCH;
				this.typeCheck.checkQuantifier(scontext.plan.planExceptionFactory,
						context.currentQuantifier);
			}
			return next;
		}
		if (this.typeCheck != null) {
			this.typeCheck.checkQuantifier(scontext.plan.planExceptionFactory,
					context.currentQuantifier);
		}
		context.atEnd = true;
		return null;
	}

	/**
	 * Whether two node ids stand for the same node. An id of a built tree and one of the document
	 * stream are of other classes and never stand for the same node.
	 */
	private static boolean isSameNode(Comparable nodeId, Comparable otherNodeId) {
		return otherNodeId != null && nodeId.getClass() == otherNodeId.getClass()
				&& nodeId.compareTo(otherNodeId) == 0;
	}

	/**
	 * Restarts the path's reader within its item where the shared stream stands, unless the stream
	 * is past the item too; the matches it stands on are queued. A reader that has finished its item
	 * (depth 0) is not restarted: it takes the next item where the stream stands anyway, while a
	 * restart would take that item as one handed out. It does not meet the node handed out again,
	 * so the node's id is dropped: it was taken by the reader of the plan that queued the node,
	 * which may read a built tree of it while this one takes its next item from the stream, or the
	 * other way round, and the scan compares the id with those of its own reader.
	 */
	private void restartReader(final PathContext context) throws XQueryException {
		if (context.currentDepth == 0) {
			context.foreignNodeId = null;
			return;
		}
		final SSequence childSequence = context.childValue.iterate();
		final SItem childItem = childSequence.nextItem();
		if (childItem != null) {
			context.childSequence = childSequence;
			context.projectingReader.reset(childItem.xsr);
			context.sitem.xsr = context.projectingReader;
			context.endDepth = 0;
			while (context.projectingReader.isDepthCorrecting()) {
				context.projectingReader.next();
			}
			// The event it stands on now is read anew: an element it opens, queued above when it
			// matches, is read to its end at the next call, not skipped as a node handed out.
			context.endDepth = XQueryStreamReader.LevelModifier[context.currentEvent] > 0
					? context.currentDepth - 1 : context.currentDepth;
		}
	}

	/**
	 * Returns the element the reader stands on as a node of the shared tree, where the nodes the
	 * plans hand out are built, so that the attributes handed out are the element's own and keep
	 * their place in document order against those nodes. When no reader builds the element yet, it
	 * is built whole for the foreign listener, since the plan reading the stream may hand out the
	 * same element and then takes this node; for the path's own scan and a select's attribute
	 * filter it is built alone, so that the item's reader is not moved.
	 */
	static NodeInfo materializeElement(final SXQueryStreamReader xsr, final boolean whole)
			throws XQueryException {
		if (xsr.isMaterializing()) {
			return (NodeInfo) xsr.getCurrentMaterializedEventAsItem();
		}
		final NodeInfo element = (NodeInfo) xsr.startMaterialization(whole, null);
		if (!whole) {
			xsr.endMaterialization(true);
		}
		return element;
	}

	/**
	 * Returns the first matched attribute and queues the rest. Returns null when nothing matched.
	 */
	private Item matchAttributesAndReturnFirst(
			final PathContext context, SXQueryStreamReader xsr,
			final SaxonItemMatchQueue queue)
			throws XQueryException {
		assert xsr != null;
		assert queue != null;
		NodeInfo first = null;
		final ValueRepresentation attrs = this.attrMatcher.match(materializeElement(xsr, false));
		if (attrs instanceof NodeInfo) {
			first = (NodeInfo) attrs;
		} else if (attrs instanceof EmptySequence) {
			return null;
		} else {
			final SequenceIterator attrIter = Value.asIterator(attrs);
			first = (NodeInfo) attrIter.next();
			if (first == null) {
				return null;
			}
			NodeInfo attr = null;
			while ((attr = (NodeInfo) attrIter.next()) != null) {
				if (context.shared.materializingContext.needNamecodeInterning) {
					context.shared.materializingContext.processNamecodeInterning(attr);
				}
				queue.push(attr);
			}
		}
		assert first != null;
		if (context.shared.materializingContext.needNamecodeInterning) {
			context.shared.materializingContext.processNamecodeInterning(first);
		}
		return first;
	}

	/**
	 * Queues every matched attribute and returns 0, 1 or NO_MATCH. For example, three attributes
	 * give NO_MATCH.
	 */
	private int matchAttributes(
			final PathContext context, SXQueryStreamReader xsr,
			final SaxonItemMatchQueue queue)
			throws XQueryException {
		assert xsr != null;
		assert queue != null;
		int q = 0;
		NodeInfo first = null;
		final ValueRepresentation attrs = PathSPhysOpImpl.this.attrMatcher.match(materializeElement(xsr, true));
		if (attrs instanceof NodeInfo) {
			first = (NodeInfo) attrs;
			queue.push(first);
			q = 1;
		} else if (attrs instanceof EmptySequence) {
			return q;
		} else {
			final SequenceIterator attrIter = Value.asIterator(attrs);
			first = (NodeInfo) attrIter.next();
			if (first == null) {
				return q;
			}
			queue.push(first);
			q = 1;
			NodeInfo attr = null;
			while ((attr = (NodeInfo) attrIter.next()) != null) {
				if (context.shared.materializingContext.needNamecodeInterning) {
					context.shared.materializingContext.processNamecodeInterning(attr);
				}
				queue.push(attr);
				q = NO_MATCH;
			}
		}
		assert first != null;
		if (context.shared.materializingContext.needNamecodeInterning) {
			context.shared.materializingContext.processNamecodeInterning(first);
		}
		return q;
	}

	@Override
	public String getOperatorName() {
		return "PathSPhysOpImpl";
	}

	/**
	 * Step listener of this operator; marks matches of the current projection
	 * or queues nodes matched below an already returned node.
	 */
	private class PathListener implements SStepListener {
		private ForeignPathListener foreignStepListener = null;
		
		@Override
		public final short getOperatorId() {
			return PathSPhysOpImpl.this.getOperatorId();
		}

		@Override
		public final short getPlanId() {
			return PathSPhysOpImpl.this.planId;
		}

		@Override
		public SForeignStepListener asForeignStepListener() {
			if (!PathSPhysOpImpl.this.allowForeignListerers) {
				return null;
			}
			// Created lazily and then reused, so every foreign plan registers the same instance.
			if (this.foreignStepListener == null) {
				this.foreignStepListener = new ForeignPathListener();
			}
			return this.foreignStepListener;
		}
		
		@Override
		public void match(final StepListenerContext listenerContext)
				throws XQueryException {
			assert listenerContext != null;
			// The start events a depth-correcting reader replays name the ancestors of a resumed
			// node only: they are no matches here either, as for the foreign listener.
			if (((PathContext) listenerContext).projectingReader.isDepthCorrecting()) {
				return;
			}
			// The scan in next() is active, so only the flag is raised.
			if (listenerContext.obj1 == this) {
				listenerContext.b1 = true;
				// The matched node is handed out, so it is no longer kept as a projected node.
				listenerContext.nsPolicy.preserveProjectedNodes = false;
				return;
			}
			final PathContext context = (PathContext) listenerContext;
			// A match nested inside an already returned node is materialized and queued for a
			// later next().
			if (context.currentDepth > context.endDepth) {
				assert PathSPhysOpImpl.this.attrMatcher == null;
				// The same node is not queued twice in a row, as by the foreign listener: the step is
				// matched once for each nested ancestor that carries it.
				Comparable nodeId = context.projectingReader.getNodeId();
				if (isSameNode(nodeId, context.nodeId)) {
					return;
				}
				context.nodeId = nodeId;
				Item item = context.sitem.xsr.startMaterialization(true, null);
				assert item != null;
				if (context.nodeQueue == null) {
					context.nodeQueue = new SaxonItemMatchQueue();
				}
				context.nodeQueue.push(item);
			}
		}

		@Override
		public String toString() {
			return "Listener for " + PathSPhysOpImpl.this.toString();
		}
	}
	private class ForeignPathListener
			extends PathListener implements SForeignStepListener {

		private ForeignPathListener() {
			super();
		}

		@Override
		public SForeignStepListener asForeignStepListener() {
			return this;
		}
		
		@Override
		public void nextForeignResult(SExecutionContext scontext)
				throws XQueryException { 
			PathContext pathContext = (PathContext) scontext
					.shared.headerBodyContext[PathSPhysOpImpl.this.planId];
			// A foreign result may arrive before execute() has created the shared context.
			if (pathContext == null) {
				scontext.shared.headerBodyContext[PathSPhysOpImpl.this.planId] = pathContext = new PathContext(
						scontext.shared, PathSPhysOpImpl.this.tree);
				// The nodes queued before execute() are handed out after it, which turns name code
				// interning on for a non-root operator, so their names are interned as they are built.
				scontext.shared.materializingContext.needNamecodeInterning = true;
			}
			pathContext.resetForeign();
		}
		
		@Override
		public void match(final StepListenerContext listenerContext) throws XQueryException {
			assert listenerContext instanceof PathContext;
			PathContext foreignContext = (PathContext) listenerContext;
			final PathContext context = (PathContext) foreignContext
					.shared.headerBodyContext[PathSPhysOpImpl.this.planId];
			assert context != null;
			// Matches reported while the reader is correcting depth are ignored.
			if (foreignContext.projectingReader.isDepthCorrecting()) {
				return;
			}
			// Matches that arrive while a returned node is still being read are not queued. They
			// are still counted for the type check, except in attribute mode.
			// While this path's reader still stands on the start of the element it handed out and
			// the stream no longer does, the matches come from a plan that reads on into that
			// element past the reader, which would never meet them: they are queued then.
			if (!context.foreignEnabled && !(PathSPhysOpImpl.this.attrMatcher == null
					&& context.currentDepth == context.endDepth
					&& XQueryStreamReader.LevelModifier[context.currentEvent] > 0 && context.nodeId != null
					&& !isSameNode(context.projectingReader.getNodeId(), context.nodeId))) {
				// Only count the match for the type check.
				if (PathSPhysOpImpl.this.typeCheck != null
						&& PathSPhysOpImpl.this.attrMatcher == null) {
					context.currentQuantifier = context.currentQuantifier == 0 ? 1
							: NO_MATCH;
					PathSPhysOpImpl.this.typeCheck.checkQuantifier(
							PathSPhysOpImpl.this.planExceptionFactory, context.currentQuantifier);
				}
				return;
			}
			if (PathSPhysOpImpl.this.attrMatcher != null) {
				SXQueryStreamReader xsr = foreignContext.projectingReader.getProjectedStream();
				Comparable nodeId = xsr.getNodeId();
				assert nodeId != null;
				// Only event type 1 is considered, and the same element is not matched twice in a
				// row.
				if (listenerContext.currentEvent != 1
						|| isSameNode(nodeId, context.foreignNodeId)) {
					return;
				}
				context.foreignNodeId = nodeId;
				final int q = PathSPhysOpImpl.this.matchAttributes(context, xsr,
						context.foreignNodeQueue);
				if (q == 0) {
					return;
				}
				if (PathSPhysOpImpl.this.typeCheck != null) {
					context.currentQuantifier = context.currentQuantifier == 0 ? q
							: NO_MATCH;
					PathSPhysOpImpl.this.typeCheck.checkQuantifier(
							PathSPhysOpImpl.this.planExceptionFactory, context.currentQuantifier);
				}
			} else {
				// The same element is not queued twice in a row, as in attribute mode: the step is
				// matched once for each nested ancestor that carries it.
				Comparable nodeId = foreignContext.projectingReader.getNodeId();
				if (isSameNode(nodeId, context.foreignNodeId)) {
					return;
				}
				context.foreignNodeId = nodeId;
				// The foreign reader and the node's depth are kept so that next() can read a partly
				// materialized node to its end when the queue drains, unless the stream is past it.
				SXQueryStreamReader xsr = context.foreignXsr = foreignContext.projectingReader
						.getProjectedStream();
				context.foreignDepth = xsr.getCurrentDepth();
				context.foreignReaderContext = foreignContext;
				Item item;
				// The nodes still open around a run of queued nodes are this path's own only when the
				// first of the run started their materialization.
				if (context.foreignNodeQueue == null || !context.foreignNodeQueue.hasItems) {
					context.foreignOwnMaterialization = !xsr.isMaterializing();
				}
				// A reader that is already materializing yields its current event instead of
				// starting a new materialization.
				if (xsr.isMaterializing()) {
					item = xsr.getCurrentMaterializedEventAsItem();
				} else {
					item = xsr.startMaterialization(true, null);
				}
				assert item != null;
				if (context.foreignNodeQueue == null) {
					context.foreignNodeQueue = new SaxonItemMatchQueue();
				}
				context.foreignNodeQueue.push(item);
				if (PathSPhysOpImpl.this.typeCheck != null) {
					context.currentQuantifier = context.currentQuantifier == 0 ? 1
							: NO_MATCH;
					PathSPhysOpImpl.this.typeCheck.checkQuantifier(
							PathSPhysOpImpl.this.planExceptionFactory, context.currentQuantifier);
				}
			}
		}

		@Override
		public String toString() {
			return "Foreign listener for " + PathSPhysOpImpl.this.toString();
		}
	}

	/**
	 * Per-execution state of the path operator, also used as the listener
	 * context of its projecting reader.
	 */
	final class PathContext
			extends StepListenerContext {
		final SExecutionContext.SharedStreamingContext shared;
		boolean atEnd;
		SValueRepresentation childValue;
		SSequence childSequence;
		final ProjectingXQueryStreamReader projectingReader;

		public int endDepth;

		SaxonItemMatchQueue nodeQueue;
		Comparable nodeId; // Last node queued in nodeQueue, or the element (whose attributes) the scan handed out

		final SItem sitem;
		
		int currentQuantifier;
		boolean foreignEnabled;
		
		SaxonItemMatchQueue foreignNodeQueue;
		SXQueryStreamReader foreignXsr;
		Comparable foreignNodeId; // Last node queued in foreignNodeQueue
		int foreignDepth; // Depth of the last node queued in foreignNodeQueue
		PathContext foreignReaderContext; // Context of the reader that queued the last node
		boolean overtaken; // Another plan read the stream on past this path's reader
		boolean foreignOwnMaterialization; // The first node of the queued run started its materialization

		public PathContext(final SExecutionContext.SharedStreamingContext sharedContext,
				final Tree tree) throws XQueryException {
			super(new NamespacePolicy());
			assert sharedContext != null;
			this.shared = sharedContext;
			// In attribute mode both queues exist from the start, because the matching methods
			// assert a non-null queue. Otherwise the queues are created on first use.
			this.nodeQueue = PathSPhysOpImpl.this.attrMatcher == null ? null : new SaxonItemMatchQueue();
			this.sitem = new SItem();			
			StepListenerContext listenerContext = this;
			this.projectingReader = new PathProjectingXQueryStreamReader(this,
					tree, listenerContext);
			this.projectingReader.setCloseDelegatingReader(false);
			this.foreignNodeQueue = PathSPhysOpImpl.this.attrMatcher == null ? null
					: new SaxonItemMatchQueue();
			this.currentQuantifier = 0;
			this.reset();
		}

		public void reset() throws XQueryException {
			this.atEnd = false;
			// No node has been returned yet, so the skipping loop in next() does nothing.
			this.endDepth = Integer.MAX_VALUE;
			this.childSequence = null;
			if (this.nodeQueue != null) {
				this.nodeQueue.clearQueue();
			}
			// reset leaves the foreign queue, foreign state and quantifier untouched.
			this.projectingReader.reset(null);
		}
		
		public void resetForeign() {
			this.currentQuantifier = 0;
			this.foreignEnabled = true;
			if (this.foreignNodeQueue != null) {
				this.foreignNodeQueue.clearQueue();
			}
			this.foreignXsr = null;
			this.foreignNodeId = null;
		}

		@Override
		public String toString() {
			return "Context for " + PathSPhysOpImpl.this.toString();
		}
	}
	
	/**
	 * Projecting reader that re-enables foreign matches once the end depth
	 * of the returned node is reached.
	 */
	private class PathProjectingXQueryStreamReader
			extends ProjectingXQueryStreamReader {
		final PathContext context;
		
		public PathProjectingXQueryStreamReader(final PathContext context, final Tree tree,
				StepListenerContext listenerContext) throws XQueryException {
			super(context.shared.materializingContext, 
					tree,
					listenerContext);
			this.context = context;
		}

		@Override
		public int next() throws XQueryException {
			final int et = super.next();
			// Back at the depth of the returned node or above it (past a node without children),
			// foreign matches are allowed again.
			if (this.context.endDepth >= this.context.currentDepth) {
				this.context.foreignEnabled = true;
			}
			return et;
		}

		@Override
		public void close() throws XQueryException {}

		@Override
		public boolean isStreamingSubview() {
			return true;
		}

		@Override
		public String toString() {
			return "Stream for "
			+ PathSPhysOpImpl.this.queryForLogging
			+ (this.delegate == null ? "" : "[" + this.delegate + "]");
		}
	}

	@Override
	public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
		addCommonLoggingAttributes(loggerContext);
		
		if (typeCheck != null) {
			loggerContext.attributes.put("typeCheck", typeCheck.toString()); 			
		}
		
		loggerContext.beginOperator(getOperatorName());
		loggerContext.treeSerializer.beginNode("Projection tree",
				loggerContext.attributes);
		tree.logToTreeSerializer(loggerContext.treeSerializer);
		loggerContext.treeSerializer.endNode();
		child.log(loggerContext);
		loggerContext.endOperator();		
	}
	
	@Override
	public String toString() {
		return super.toString()
				+ (this.queryForLogging == null ? "" : "[" + this.queryForLogging + "]");
	}
}
