/*
 * Evaluates an XQuery-style window clause over the items of one bound variable, and next() returns
 * one tuple per window. execute() creates or resets a WindowOperatorContext that holds the read
 * position, the previous, current and next items, and the window being filled. next() reads items
 * through nextBinding(), tests start and end conditions with evaluateCondition(), and packs the
 * window and its condition variables with createReturnTuple(). Tumbling windows reuse one
 * WindowContext; sliding windows keep a queue of windows opened while an earlier one is still
 * being scanned, and later calls return those first. Tumbling windows with no end condition come
 * back as a lazy StreamingStartOnlyWindowSequence that pulls items from the binding sequence as
 * the consumer reads them.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

/**
 * All fields are final, so per-run state lives only in WindowOperatorContext and one instance can
 * serve several executions.
 */
public class WindowPhysOpImpl extends PhysicalOperatorImpl {

	/**
	 * Plan-variable slot holding the sequence the windows are cut from; next() reads it once per
	 * run.
	 */
	private final int bindingSequenceIndex;
	private final boolean isSliding;
	private final int windowVariableIndex;
	/**
	 * Passed to every window Sequence built here; for the streaming window it also selects the
	 * one-pass ungrouper and stream reader.
	 */
	private final boolean windowVariableReferencedOnce;
	private final Condition startCondition;
	private final Condition endCondition;
	/**
	 * When true, windows whose end condition never matched before the input ran out are dropped by
	 * endOfResults instead of returned.
	 */
	private final boolean onlyEnd;
	private final boolean streamingStartOnly;

	private final boolean needPrevious;
	private final boolean needNext;

	WindowPhysOpImpl(int nrVariables, int type, int bindingSequenceIndex, int windowVariableIndex,
			boolean windowVariableReferencedOnce, PhysicalOperator startCondition,
			int[] currentStartConditionIndices, Boolean fixedStartConditionResult, int startItemIndex,
			int startItemPositionIndex, int startPreviousItemIndex, int startNextItemIndex,
			PhysicalOperator endCondition, int[] currentEndConditionIndices, Boolean fixedEndConditionResult,
			boolean onlyEnd, int endItemIndex, int endItemPositionIndex, int endPreviousItemIndex,
			int endNextItemIndex) throws XQueryException {
		// Zero-or-more: one run can yield any number of windows, including none.
		super(Quantifier.ZERO_OR_MORE, nrVariables);
		// type 0 is tumbling, type 1 is sliding
		assert type == 0 || type == 1;
		this.isSliding = (type == 1);
		this.bindingSequenceIndex = bindingSequenceIndex;
		this.windowVariableIndex = windowVariableIndex;
		this.windowVariableReferencedOnce = windowVariableReferencedOnce;
		this.startCondition = new Condition(startCondition, currentStartConditionIndices, fixedStartConditionResult,
				startItemIndex, startItemPositionIndex, startPreviousItemIndex, startNextItemIndex);
		this.endCondition = new Condition(endCondition, currentEndConditionIndices, fixedEndConditionResult,
				endItemIndex, endItemPositionIndex, endPreviousItemIndex, endNextItemIndex);
		this.onlyEnd = onlyEnd;

		// True when the end condition has neither an operator nor a fixed result, so a window runs
		// until the next start match; next() asserts this path is taken only for tumbling windows.
		this.streamingStartOnly = this.endCondition.operator == null && this.endCondition.fixedResult == null;

		// Previous and next items are tracked only if some condition declares them, since only
		// then does nextBinding materialize items and read one ahead.
		this.needPrevious = startPreviousItemIndex != -1 || endPreviousItemIndex != -1;
		this.needNext = startNextItemIndex != -1 || endNextItemIndex != -1;
	}

	/**
	 * Maps the window kind back to the constructor's type code.
	 */
	public int getWindowType() {
		return isSliding ? 1 : 0;
	}

	public int getBindingSequenceIndex() {
		return bindingSequenceIndex;
	}

	public int getWindowVariableIndex() {
		return windowVariableIndex;
	}

	public boolean hasStartCondition() {
		return startCondition.operator != null;
	}

	public PhysicalOperator getStartCondition() {
		return startCondition.operator;
	}

	public Boolean getFixedStartConditionResult() {
		return startCondition.fixedResult;
	}

	public int getStartItemIndex() {
		return startCondition.currentIndex;
	}

	public int getStartItemPositionIndex() {
		return startCondition.positionIndex;
	}

	public int getStartNextItemIndex() {
		return startCondition.nextIndex;
	}

	public int getStartPreviousItemIndex() {
		return startCondition.previousIndex;
	}

	public boolean hasEndCondition() {
		return endCondition.operator != null;
	}

	public boolean isOnlyEnd() {
		return onlyEnd;
	}

	public PhysicalOperator getEndCondition() {
		return endCondition.operator;
	}

	public boolean hasFixedEndConditionResult() {
		return endCondition.fixedResult != null;
	}

	public Boolean getFixedEndConditionResult() {
		return endCondition.fixedResult;
	}

	public int getEndItemIndex() {
		return endCondition.currentIndex;
	}

	public int getEndItemPositionIndex() {
		return endCondition.positionIndex;
	}

	public int getEndNextItemIndex() {
		return endCondition.nextIndex;
	}

	public int getEndPreviousItemIndex() {
		return endCondition.previousIndex;
	}

	// ----------------------------------------------------------------

	public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext) throws XQueryException {
		// A null context means a first run and a fresh one is built; otherwise the existing one is
		// reset so its buffers are reused for a new run over the current variable bindings.
		WindowOperatorContext context = (WindowOperatorContext) operatorContext;
		if (context == null) {
			operatorContext = context = new WindowOperatorContext(
					(ExecutionPlanContextImpl) planContext);
		} else {
			context.reset((ExecutionPlanContextImpl) planContext);
		}
		return operatorContext;
	}

	public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
			throws XQueryException {
		WindowOperatorContext operatorCntxt = (WindowOperatorContext) operatorContext;

		boolean evaluateStartCondition = true;
		boolean evaluateEndCondition = true;

		// The binding sequence is fetched lazily on the first call after execute(), from the
		// variable bound at that moment; once the input is exhausted it is not fetched again.
		if (!operatorCntxt.atEnd && operatorCntxt.bindingSequence == null) {
			operatorCntxt.bindingSequence = planContext.getCurrentVariable(bindingSequenceIndex)
					.getSequenceUngrouper();
		}

		if (isSliding) {

			// An empty queue means no window is pending, so a new window is started and its start
			// item searched for below; if the input is already exhausted nothing is left.
			if (operatorCntxt.slidingWindowLength == 0) {
				if (operatorCntxt.atEnd) {
					return null;
				}
				assert operatorCntxt.currentWindow == null;
				operatorCntxt.currentWindow = new WindowContext();
			} else {
				// Otherwise the oldest queued window is taken out and the queue shifts left by
				// one. Queued windows already have their start item, so the start search is
				// skipped, and a window already closed is returned directly.
				WindowContext nextWindow = operatorCntxt.slidingWindow[0];
				System.arraycopy(operatorCntxt.slidingWindow, 1, operatorCntxt.slidingWindow, 0,
						operatorCntxt.slidingWindowLength - 1);
				operatorCntxt.slidingWindow[--operatorCntxt.slidingWindowLength] = null;

				if (nextWindow.atEnd) {
					Sequence windowSeq = new Sequence(nextWindow.endOfWindow(),
							windowVariableReferencedOnce);
					return createReturnTuple(nextWindow, windowSeq);
				}
				operatorCntxt.currentWindow = nextWindow;
				evaluateStartCondition = false;
			}

		} else {
			// Tumbling with no end condition: the previous lazy window is drained up to the next
			// start match, which also buffers that match as the next window's first item; a new
			// lazy sequence is returned unless the input ran out.
			if (operatorCntxt.streamingStartOnlySequence != null) {
				operatorCntxt.streamingStartOnlySequence =
						operatorCntxt.streamingStartOnlySequence.nextSequence();
				if (operatorCntxt.atEnd) {
					return null;
				}
				return createReturnTuple(operatorCntxt.currentWindow, operatorCntxt.streamingStartOnlySequence);
			}
			if (operatorCntxt.atEnd) {
				assert operatorCntxt.currentWindow == null;
				return null;
			} else {
				// Tumbling windows reuse the single WindowContext, clearing its items and captured
				// variables.
				operatorCntxt.currentWindow.reset();
			}
		}

		assert operatorCntxt.currentWindow != null;
		assert operatorCntxt.currentWindow.atEnd == false;

		Sequence windowSeq = null;
		if (evaluateStartCondition) {
			Boolean b;
			// Reads items until the start condition is true for the current item; if the input
			// ends first, endOfResults decides whether a last window remains to be returned.
			do {
				boolean hasNext = nextBinding(operatorCntxt);
				if (!hasNext) {
					evaluateEndCondition = false;
					WindowContext resultWindow = endOfResults(operatorCntxt);
					if (resultWindow == null) {
						return null;
					}
					windowSeq = new Sequence(resultWindow.endOfWindow(),
							windowVariableReferencedOnce);
					return createReturnTuple(resultWindow, windowSeq);
				}

				b = evaluateCondition(operatorCntxt, operatorCntxt.currentWindow, startCondition,
						operatorCntxt.currentWindow.startCondition);

				if (isSliding) {
					for (int ix = 0; ix < operatorCntxt.slidingWindowLength; ix++) {
						WindowContext slidingWindow = operatorCntxt.slidingWindow[ix];
						if (slidingWindow.atEnd) {
							continue;
						}
						if (evaluateCondition(operatorCntxt, slidingWindow, endCondition,
								slidingWindow.endCondition) == Boolean.TRUE) {
							slidingWindow.add(operatorCntxt.currentItem);
						} else {
							slidingWindow.atEnd = true;
						}
					}
				}
			} while (b != Boolean.TRUE);
			// The item that matched the start condition becomes the window's first item.
			operatorCntxt.currentWindow.add(operatorCntxt.currentItem);
		}

		if (evaluateEndCondition) {
			// Without an end condition the window is returned at once as a lazy sequence that
			// reads its remaining items from the binding sequence on demand.
			if (streamingStartOnly) {
				assert !isSliding;
				operatorCntxt.streamingStartOnlySequence =
						new StreamingStartOnlyWindowSequence(operatorCntxt);
				return createReturnTuple(operatorCntxt.currentWindow, operatorCntxt.streamingStartOnlySequence);
			} else {
				// Only when the start was matched in this call: the end condition is first tried
				// on the start item itself, so a window can consist of just that item. A window
				// taken from the sliding queue had this test when it was queued.
				if (evaluateStartCondition) {
					Boolean b = evaluateCondition(operatorCntxt, operatorCntxt.currentWindow,
							endCondition, operatorCntxt.currentWindow.endCondition);

					if (isSliding) {
						for (int ix = 0; ix < operatorCntxt.slidingWindowLength; ix++) {
							WindowContext slidingWindow = operatorCntxt.slidingWindow[ix];
							if (slidingWindow.atEnd) {
								continue;
							}
							slidingWindow.add(operatorCntxt.currentItem);
							slidingWindow.atEnd = evaluateCondition(operatorCntxt, slidingWindow, endCondition,
									slidingWindow.endCondition) == Boolean.TRUE;
						}
					}
					if (b == Boolean.TRUE) {
						windowSeq = new Sequence(operatorCntxt.currentWindow.endOfWindow(),
								windowVariableReferencedOnce);
					}
				}
				// Reads until the end condition matches; the item is added after the test, so the
				// matching item is the window's last. Running out of input hands over to
				// endOfResults.
				if (windowSeq == null) {
					Boolean b;
					do {
						boolean hasNext = nextBinding(operatorCntxt);
						if (!hasNext) {
							WindowContext resultWindow = endOfResults(operatorCntxt);
							if (resultWindow == null) {
								return null;
							}
							windowSeq = new Sequence(resultWindow.endOfWindow(),
									windowVariableReferencedOnce);
							return createReturnTuple(resultWindow, windowSeq);
						}

						b = evaluateCondition(operatorCntxt, operatorCntxt.currentWindow, endCondition,
								operatorCntxt.currentWindow.endCondition);

						// In sliding mode each item is offered to the queued open windows, each
						// closing once its own end condition matches, and is tested as the start
						// of a new window.
						if (isSliding) {
							for (int ix = 0; ix < operatorCntxt.slidingWindowLength; ix++) {
								WindowContext slidingWindow = operatorCntxt.slidingWindow[ix];
								if (slidingWindow.atEnd) {
									continue;
								}
								slidingWindow.add(operatorCntxt.currentItem);
								slidingWindow.atEnd = evaluateCondition(operatorCntxt,
										slidingWindow, endCondition,
										slidingWindow.endCondition) == Boolean.TRUE;
							}
							// nextSlidingWindow is the candidate window: if this item satisfies
							// the start condition it takes the item, is checked for an immediate
							// end, and is queued, and a fresh candidate replaces it.
							if (evaluateCondition(operatorCntxt, operatorCntxt.nextSlidingWindow,
									startCondition,
									operatorCntxt.nextSlidingWindow.startCondition) == Boolean.TRUE) {
								operatorCntxt.nextSlidingWindow.add(operatorCntxt.currentItem);
								operatorCntxt.nextSlidingWindow.atEnd = evaluateCondition(operatorCntxt,
										operatorCntxt.nextSlidingWindow, endCondition,
										operatorCntxt.nextSlidingWindow.endCondition) == Boolean.TRUE;
								// The queue grows to 2n+1 when full, giving capacities 0, 1, 3, 7,
								// 15 from the empty initial array.
								if (operatorCntxt.slidingWindow.length == operatorCntxt.slidingWindowLength) {
									WindowContext[] tmp = operatorCntxt.slidingWindow;
									operatorCntxt.slidingWindow =
											new WindowContext[operatorCntxt.slidingWindow.length * 2 + 1];
									System.arraycopy(tmp, 0, operatorCntxt.slidingWindow, 0,
											tmp.length);
								}
								operatorCntxt.slidingWindow[operatorCntxt.slidingWindowLength++] =
										operatorCntxt.nextSlidingWindow;
								operatorCntxt.nextSlidingWindow = new WindowContext();

							} else {
								// On a failed start test only the candidate's captured start
								// variables are cleared; it holds no items yet.
								operatorCntxt.nextSlidingWindow.startCondition.reset();
							}
						}
						operatorCntxt.currentWindow.add(operatorCntxt.currentItem);
					} while (b != Boolean.TRUE);
					windowSeq = new Sequence(operatorCntxt.currentWindow.endOfWindow(),
							windowVariableReferencedOnce);
				}
			}
		}
		assert windowSeq != null;

		XTuple tuple = createReturnTuple(operatorCntxt.currentWindow, windowSeq);
		// A returned sliding window is finished, so the next call pops from the queue or starts
		// afresh; a tumbling window's context is instead reset and reused.
		if (isSliding) {
			operatorCntxt.currentWindow = null;
		}
		return tuple;
	}

	/**
	 * Called when the binding sequence is exhausted: marks the operator at end and returns the
	 * window to emit now, or null. Queued windows left behind are all closed, so later next()
	 * calls return them one by one.
	 */
	private WindowContext endOfResults(WindowOperatorContext operatorCntxt) {
		assert operatorCntxt != null;
		assert operatorCntxt.currentWindow != null;

		operatorCntxt.atEnd = true;

		// close the sliding windows that are still open
		for (int ix = 0; ix < operatorCntxt.slidingWindowLength; ix++) {

			WindowContext slidingWindow = operatorCntxt.slidingWindow[ix];
			if (slidingWindow.atEnd) {
				continue;
			}

			// XXX warning, this code is partially duplicated
			if (onlyEnd) {
				System.arraycopy(operatorCntxt.slidingWindow, ix + 1,
						operatorCntxt.slidingWindow, ix,
						operatorCntxt.slidingWindowLength - ix - 1);
				ix--;
				operatorCntxt.slidingWindowLength--;
			} else {
				// Otherwise the window is closed at the last item read, recording its declared end
				// variables from the operator's current state in the same way evaluateCondition
				// does.
				Condition condition = endCondition;
				ConditionContext conditionCntxt = slidingWindow.endCondition;

				if (condition.positionIndex != -1) {
					conditionCntxt.position = new Sequence(operatorCntxt.position);
				}
				if (condition.previousIndex != -1) {
					conditionCntxt.previousItem = operatorCntxt.previousItem;
				}
				if (condition.currentIndex != -1) {
					conditionCntxt.currentItem = operatorCntxt.currentItem; 
				}
				if (condition.nextIndex != -1) {
					conditionCntxt.nextItem = operatorCntxt.nextItem;
				}
				slidingWindow.atEnd = true;
			}
		}

		// With onlyEnd the unfinished current window is discarded and the oldest queued window, if
		// any, is removed and returned. Example: queue [A closed, B open] becomes [A] after the
		// loop, so A is returned and the queue is left empty.
		if (onlyEnd) {
			operatorCntxt.currentWindow = null;
			if (operatorCntxt.slidingWindowLength == 0) {
				return null;
			}
			WindowContext returnWindow = operatorCntxt.slidingWindow[0];
			assert returnWindow.atEnd;
			System.arraycopy(operatorCntxt.slidingWindow, 1, operatorCntxt.slidingWindow, 0,
					--operatorCntxt.slidingWindowLength);
			return returnWindow;
		} else {
			// Otherwise the current window is returned unless it holds no items, which happens
			// when the input ended before any start match.
			WindowContext currentWindow = operatorCntxt.currentWindow;
			operatorCntxt.currentWindow = null;
			if (currentWindow.arrLength == 0) {
				currentWindow = null;
			}
			return currentWindow;
		}
	}

	/**
	 * Advances by one item: the old current item becomes the previous item when needed, the new
	 * current item comes from the lookahead or the binding sequence, and the lookahead is refilled
	 * when needed. Returns false without changing position at end of input; position counts from 1
	 * after the first successful call.
	 */
	private boolean nextBinding(WindowOperatorContext operatorCntxt) throws XQueryException {
		assert operatorCntxt != null;

		if (needPrevious) {
			// The current item is materialized before being kept as the previous item, because
			// more items are read after it. On the first call it is the EMPTY_SEQUENCE set by
			// reset, so the first item's previous item is the empty sequence.
			assert operatorCntxt.currentItem != null;
			operatorCntxt.currentItem.materialize();
			operatorCntxt.previousItem = operatorCntxt.currentItem;
		}

		// read next if it is not there
		if (operatorCntxt.nextItem == null || operatorCntxt.nextItem == EMPTY_SEQUENCE) {
			if (operatorCntxt.bindingSequence.hasNext()) {
				operatorCntxt.currentItem = operatorCntxt.bindingSequence.next();
				operatorCntxt.currentItem =
						new Sequence(operatorCntxt.currentItem.getValue(), false);
			} else {
				return false;
			}
		} else {
			operatorCntxt.currentItem = operatorCntxt.nextItem;
			operatorCntxt.nextItem = null;
		}

		if (needNext) {
			operatorCntxt.currentItem.materialize();
			if (operatorCntxt.bindingSequence.hasNext()) {
				operatorCntxt.nextItem = operatorCntxt.bindingSequence.next();
				operatorCntxt.nextItem =
						new Sequence(operatorCntxt.nextItem.getValue(), false);
			} else {
				// Past the last item the next item is EMPTY_SEQUENCE, which is what conditions
				// then see.
				operatorCntxt.nextItem = EMPTY_SEQUENCE;
			}
		}

		operatorCntxt.position++;
		return true;
	}

	/**
	 * Copies the variables the condition declares from the operator's current state into
	 * conditionCntxt, then returns the fixed result or runs the condition operator and takes its
	 * effective boolean value. Never returns null.
	 */
	private Boolean evaluateCondition(WindowOperatorContext operatorCntxt,
			WindowContext windowCntxt,
			WindowPhysOpImpl.Condition condition,
			ConditionContext conditionCntxt) throws XQueryException {

		assert operatorCntxt != null;
		assert windowCntxt != null;
		assert condition != null;
		assert conditionCntxt != null;

		if (condition.positionIndex != -1) {
			conditionCntxt.position = new Sequence(operatorCntxt.position);
		}
		if (condition.previousIndex != -1) {
			conditionCntxt.previousItem = operatorCntxt.previousItem;
		}
		if (condition.currentIndex != -1) {
			conditionCntxt.currentItem = operatorCntxt.currentItem; 
		}
		if (condition.nextIndex != -1) {
			conditionCntxt.nextItem = operatorCntxt.nextItem;

		}
		Boolean b = null;
		if (condition.fixedResult != null) {
			b = condition.fixedResult;
		} else {
			// Each input of the condition operator is bound in the private plan context: the
			// window-variable slot takes conditionCntxt's current item, and start or end variable
			// slots take windowCntxt's captured values.
			for (int i = 0; i < condition.currentIndices.length; i++) {
				int index = condition.currentIndices[i];
				assert index != -1;
				if (index == windowVariableIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, conditionCntxt.currentItem);
				} else if (index == startCondition.currentIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.startCondition.currentItem);
				} else if (index == startCondition.positionIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.startCondition.position);
				} else if (index == startCondition.previousIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.startCondition.previousItem);
				} else if (index == startCondition.nextIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.startCondition.nextItem);
				} else if (index == endCondition.currentIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.endCondition.currentItem);
				} else if (index == endCondition.positionIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.endCondition.position);
				} else if (index == endCondition.previousIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.endCondition.previousItem);
				} else if (index == endCondition.nextIndex) {
					operatorCntxt.planContext.setCurrentVariable(index, windowCntxt.endCondition.nextItem);
				} else {
					assert operatorCntxt.planContext.getCurrentVariable(index) != null;
				}
			}
			// The operator context is kept in the ConditionContext and passed back on every
			// evaluation, so it is reset and reused rather than rebuilt.
			conditionCntxt.conditionOperatorContext =
					condition.operator.execute(operatorCntxt.planContext,
							conditionCntxt.conditionOperatorContext);
			XTuple conditionTuple = condition.operator.next(operatorCntxt.planContext,
					conditionCntxt.conditionOperatorContext);
			// Only the first tuple is read; no tuple counts as false, otherwise the effective
			// boolean value of its first sequence decides.
			if (conditionTuple == null) {
				b = Boolean.FALSE;
			} else {
				b = conditionTuple.getSequenceAtIndex(0).getValue().effectiveBooleanValue() ? Boolean.TRUE
						: Boolean.FALSE;
			}
		}

		assert b == Boolean.TRUE || b == Boolean.FALSE;
		return b;
	}

	/**
	 * Builds the output tuple: slot 0 holds the window, then the declared start variables in the
	 * order current, position, previous, next, then the declared end variables in the same order.
	 * Example: start current and position plus end current give [window, start item, start
	 * position, end item], four slots.
	 */
	private XTuple createReturnTuple(WindowContext windowCntxt, Sequence windowSeq) {
		assert windowCntxt != null;
		assert windowCntxt.atEnd;
		assert windowSeq != null;

		Sequence[] seq = new Sequence[nrVariables];
		int pos = 0;

		seq[pos] = windowSeq;

		if (startCondition.currentIndex != -1) {
			seq[++pos] = windowCntxt.startCondition.currentItem;
		}
		if (startCondition.positionIndex != -1) {
			seq[++pos] = windowCntxt.startCondition.position;
		}
		if (startCondition.previousIndex != -1) {
			seq[++pos] = windowCntxt.startCondition.previousItem;
		}
		if (startCondition.nextIndex != -1) {
			seq[++pos] = windowCntxt.startCondition.nextItem;
		}

		if (endCondition.currentIndex != -1) {
			seq[++pos] = windowCntxt.endCondition.currentItem;
		}
		if (endCondition.positionIndex != -1) {
			seq[++pos] = windowCntxt.endCondition.position;
		}
		if (endCondition.previousIndex != -1) {
			seq[++pos] = windowCntxt.endCondition.previousItem;
		}
		if (endCondition.nextIndex != -1) {
			seq[++pos] = windowCntxt.endCondition.nextItem;
		}

		return new XTuple(seq, this);
	}

	// ----------------------------------------------------------------
	// Accept method for visitor
	// ----------------------------------------------------------------

	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	// ----------------------------------------------------------------
	// Inner Classes
	// ----------------------------------------------------------------

	private class WindowOperatorContext implements PhysicalOperatorContext {

		ExecutionPlanContextImpl planContext;
		boolean atEnd;
		SequenceUngrouper bindingSequence;
		long position;
		Sequence previousItem;
		Sequence currentItem;
		Sequence nextItem;
		WindowContext currentWindow;
		WindowContext[] slidingWindow;
		int slidingWindowLength;
		WindowContext nextSlidingWindow;
		StreamingStartOnlyWindowSequence streamingStartOnlySequence;

		/**
		 * For sliding windows the queue starts as a zero-length array and the candidate window is
		 * created once; reset later empties the queue but keeps the candidate.
		 */
		public WindowOperatorContext(ExecutionPlanContextImpl planContext) {
			if (isSliding) {
				slidingWindowLength = 0;
				slidingWindow = new WindowContext[slidingWindowLength];
				nextSlidingWindow = new WindowContext();
			}
			reset(planContext);
		}

		public void reset(ExecutionPlanContextImpl planContext) {

			assert planContext != null;

			// Condition inputs are bound on this separate context rather than on the caller's, and
			// it takes over the caller's current variables.
			this.planContext = new ExecutionPlanContextImpl(planContext);
			this.planContext.setCurrentVariables(planContext);
			atEnd = false;
			bindingSequence = null;
			currentWindow = isSliding ? null : new WindowContext();

			position = 0;
			previousItem = null;
			currentItem = EMPTY_SEQUENCE;
			nextItem = null;
			// Queued windows are dropped so that a new run starts with an empty queue.
			for (int ix = 0; ix < slidingWindowLength; ix++) {
				slidingWindow[ix] = null;
			}
			slidingWindowLength = 0;
			streamingStartOnlySequence = null;
		}

	}

	/**
	 * Fixed description of one start or end condition: an index of -1 means that variable is not
	 * declared, a non-null fixedResult replaces running the operator, and currentIndices lists the
	 * plan slots the operator reads.
	 */
	private static class Condition {
		public final PhysicalOperator operator;
		public final int currentIndices[];
		public final Boolean fixedResult;
		public final int currentIndex;
		public final int positionIndex;
		public final int previousIndex;
		public final int nextIndex;

		public Condition(PhysicalOperator operator, int[] currentIndices, Boolean fixedResult,
				int currentIndex, int positionIndex, int previousIndex, int nextIndex) {
			this.operator = operator;
			this.currentIndices = currentIndices;
			this.fixedResult = fixedResult;
			this.currentIndex = currentIndex;
			this.positionIndex = positionIndex;
			this.previousIndex = previousIndex;
			this.nextIndex = nextIndex;
		}
	}

	/**
	 * One window under construction: its buffered items and the values captured for its start and
	 * end variables. atEnd marks a complete window, and createReturnTuple asserts it.
	 */
	private static class WindowContext {
		boolean atEnd = false;
		public ConditionContext startCondition;
		public ConditionContext endCondition;

		public Item[] arr;
		public int arrLength;

		public WindowContext() {
			startCondition = new ConditionContext();
			endCondition = new ConditionContext();
			// The buffer starts with 10 slots and add() grows it to 2n+1: 10, 21, 43.
			arr = new Item[10];
			arrLength = 0;
		}

		public void reset() {
			atEnd = false;
			startCondition.reset();
			endCondition.reset();
			if (arr != null) {
				for (int ix = 0; ix < arrLength; ix++) {
					arr[ix] = null;
				}
			} else {
				arr = new Item[10];
			}
			arrLength = 0;
		}

		public void add(Sequence item) throws XQueryException {
			assert item != null;
			if (arr.length == arrLength) {
				Item[] tmp = arr;
				arr = new Item[tmp.length * 2 + 1];
				System.arraycopy(tmp, 0, arr, 0, tmp.length);
			}
			arr[arrLength++] = item.getValue().asItem();
		}

		/**
		 * Hands the buffered items over as the window value and marks the window complete; at
		 * least one item is required. A single item is returned as one value and its slot cleared;
		 * several are wrapped in a SequenceExtent, and the buffer is then detached so a later
		 * reset allocates a new array instead of clearing that one.
		 */
		public Value endOfWindow() {
			assert arrLength > 0;
			assert arr != null;
			atEnd = true;
			Value value = null;
			if (arrLength == 1) {
				value = Value.asValue(arr[0]);
				arr[0] = null;
			} else {
				value = new SequenceExtent(arr, 0, arrLength);
				arr = null;
			}
			arrLength = 0;
			return value;
		}

	}

	/**
	 * Values a window captured for one condition's variables, plus the condition operator's
	 * reusable context, which reset leaves in place; reset sets currentItem to EMPTY_SEQUENCE, not
	 * null.
	 */
	private static class ConditionContext {
		PhysicalOperatorContext conditionOperatorContext;
		Sequence position;
		Sequence currentItem;
		Sequence previousItem;
		Sequence nextItem;

		public ConditionContext() {
			reset();
		}

		public void reset() {
			position = null;
			currentItem = EMPTY_SEQUENCE;
			previousItem = null;
			nextItem = null;
		}
	}

	/**
	 * Lazy window for tumbling mode without an end condition. Items come from nextInWindow: first
	 * the buffered start item, then items from the binding sequence until one satisfies the start
	 * condition again, and that item is buffered as the next window's first. Reading it through
	 * the ungrouper or stream reader consumes the binding sequence directly.
	 */
	private class StreamingStartOnlyWindowSequence extends Sequence
			implements
				SubXQueryStreamReaderProducer {

		private WindowOperatorContext operatorCntxt;
		private boolean atFirst;
		/**
		 * Receives the start variables captured when the next window's start item is found; the
		 * successor sequence installs it as the window's start context.
		 */
		private ConditionContext startConditionContext;
		boolean atEnd;

		/**
		 * Built right after the start item was added; ensureConstantStartCondition also marks the
		 * shared window context complete so createReturnTuple accepts it.
		 */
		StreamingStartOnlyWindowSequence(WindowOperatorContext operatorCntxt)
				throws XQueryException {

			super(null, windowVariableReferencedOnce);

			assert operatorCntxt != null;

			this.operatorCntxt = operatorCntxt;
			atFirst = true;
			startConditionContext = new ConditionContext();

			atEnd = operatorCntxt.atEnd;
			ensureConstantStartCondition();
		}

		/**
		 * Successor for the next window: the start context captured by the previous sequence
		 * becomes the window's start context, and a fresh one waits for the following match.
		 * atFirst carries over as true when the previous window ended on a start match.
		 */
		private StreamingStartOnlyWindowSequence(StreamingStartOnlyWindowSequence prevSeq)
				throws XQueryException {

			super(null, windowVariableReferencedOnce);

			operatorCntxt = prevSeq.operatorCntxt;
			atFirst = prevSeq.atFirst;
			atEnd = operatorCntxt.atEnd;
			operatorCntxt.currentWindow.startCondition = prevSeq.startConditionContext;
			startConditionContext = new ConditionContext();

			ensureConstantStartCondition();
		}

		public StreamingStartOnlyWindowSequence nextSequence()
				throws XQueryException {
			// consume the rest of the current window
			while (!atEnd) {
				nextInWindow();
			}
			return new StreamingStartOnlyWindowSequence(this);
		}

		/**
		 * Returns the next item of this window, or null once the window or the input ends.
		 */
		private Sequence nextInWindow() throws XQueryException {

			if (operatorCntxt.atEnd) {
				return null;
			}
			// The first call yields the start item buffered in the window context and empties the
			// buffer, which then takes the next window's start item.
			if (atFirst) {
				atFirst = false;
				assert operatorCntxt.currentWindow.arrLength == 1;
				Sequence seq = new Sequence(Value.asValue(operatorCntxt.currentWindow.arr[0]),
						false);
				operatorCntxt.currentWindow.arr[0] = null;
				operatorCntxt.currentWindow.arrLength = 0;
				return seq;
			}
			if (nextBinding(operatorCntxt)) {
				// While testing the start condition, the window's start context is swapped for
				// startConditionContext so captures for a possible next window don't overwrite the
				// current window's. ensureConstantStartCondition runs before the restore, so it
				// materializes the new captures.
				ConditionContext saved = operatorCntxt.currentWindow.startCondition;
				assert operatorCntxt.currentWindow.startCondition != startConditionContext;
				operatorCntxt.currentWindow.startCondition = startConditionContext;
				if (evaluateCondition(operatorCntxt, operatorCntxt.currentWindow, startCondition,
						startConditionContext) == Boolean.TRUE) {
					ensureConstantStartCondition();
					operatorCntxt.currentWindow.startCondition = saved;
					// The matching item begins the next window; atFirst makes the successor return
					// it first.
					operatorCntxt.currentWindow.add(operatorCntxt.currentItem);
					atFirst = true;
					atEnd = true;
					return null;
				} else {
					operatorCntxt.currentWindow.startCondition = saved;
					return operatorCntxt.currentItem;
				}
			} else {
				// End of input ends both this window and the whole operator.
				atEnd = true;
				operatorCntxt.atEnd = true;
				return null;
			}
		}

		/**
		 * Materializes the captured start item, or the start next item when one is declared, of
		 * whichever start context is installed, and marks the window context complete.
		 */
		private void ensureConstantStartCondition() throws XQueryException {
			// check constant definitions
			WindowContext windowContext = operatorCntxt.currentWindow;
			if (startCondition.nextIndex != -1) {
				assert windowContext.startCondition.currentItem.isMaterialized();
				assert windowContext.startCondition.nextItem != null;
				windowContext.startCondition.nextItem.materialize();
			} else if (startCondition.currentIndex != -1) {
				windowContext.startCondition.currentItem.materialize();
			}
			windowContext.atEnd = true;
		}

		@Override
		protected void _materialize() throws XQueryException {
			assert this.value == null;

			Item[] windowArr = new Item[3];
			int windowLength = 0;

			windowArr[windowLength++] = nextInWindow().getValue().asItem();

			Sequence seq = null;
			while ((seq = nextInWindow()) != null) {
				if (windowArr.length == windowLength) {
					Item[] tmp = windowArr;
					windowArr = new Item[tmp.length * 2 + 1];
					System.arraycopy(tmp, 0, windowArr, 0, tmp.length);
				}
				windowArr[windowLength++] = seq.getValue().asItem();
			}

			this.value = new SequenceExtent(windowArr, 0, windowLength);
		}

		@Override
		public SequenceUngrouper getSequenceUngrouper()
				throws XQueryException {

			// Referenced once: items are handed out one by one from nextInWindow without building
			// the whole window.
			if (this.isReferencedOnce) {
				return new SequenceUngrouperImpl();
			} else {
				return super.getSequenceUngrouper();
			}
		}

		@Override
		public XQueryStreamReader getStreamReader() throws XQueryException {

			// Referenced once: an AppendXQueryStreamReader pulls one sub-reader per item through
			// getNextSubXQueryStreamReader.
			if (this.isReferencedOnce) {
				return new AppendXQueryStreamReader(this);
			} else {
				return super.getStreamReader();
			}
		}

		@Override
		public XQueryStreamReader getNextSubXQueryStreamReader()
				throws XQueryException {

			Sequence seq = null;
			if ((seq = nextInWindow()) != null) {
				return seq.getStreamReader();
			} else {
				return null;
			}
		}

		/**
		 * One-pass ungrouper over nextInWindow: hasNext reads and caches one item, and next
		 * returns it and clears the cache, so hasNext must come before every next.
		 */
		private class SequenceUngrouperImpl implements SequenceUngrouper {

			private Boolean hasNext = null;
			private Sequence next;

			public SequenceUngrouperImpl() {
				next = operatorCntxt.currentItem;
			}

			@Override
			public boolean hasNext() throws XQueryException {

				if (hasNext == null) {
					next = nextInWindow();
					hasNext = next != null;
				}
				return hasNext;
			}

			@Override
			public Sequence next() {

				assert hasNext != null && hasNext == Boolean.TRUE;
				hasNext = null;
				return next;
			}
		}

	}

	/**
	 * Shared empty-sequence marker compared by identity: as nextItem it means no following item,
	 * and as the initial currentItem it makes the first item's previous item empty.
	 */
	private static final Sequence EMPTY_SEQUENCE =
			new Sequence(EmptySequence.getInstance(), false);
}
