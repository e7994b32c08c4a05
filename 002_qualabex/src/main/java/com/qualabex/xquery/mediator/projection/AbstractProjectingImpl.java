package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.util.XQueryException;

/**
 * Implementation of a projecting processor such as Projecting{@link javax.xml.stream.XMLStreamReader}
 * and Projecting{@link javax.xml.stream.XMLEventReader}.
 */
abstract class AbstractProjectingImpl {
  
  /** Axis mask of next steps that are carried over to the next depth. */
	private static final short NEXT_STEP_MASK = 10;
  
  /** Additional state needed to evaluate on the current depth. */
  protected static class DepthContext {

    /** 
     * Indicates the namespaces defined on the current depth have already been reported. 
     * These namespaces will not be reported on following elements.
     */
    public static final String NsReportedTrue = "true";

    /** 
     * Indicates the namespaces defined on the current depth have not yet been reported. 
     * These namespaces will be reported on the next element, then state changes to 
     * {@link #NsReportedTrue}.
     */
    public static final String NsReportedFalse = "false";

    /**
     * Shared zero-length start value; the first ensureDepth call replaces it.
     */
    private static final CurrentSteps[] EMPTY_CURRENTSTEPS_ARR = new CurrentSteps[0];

    protected static final boolean[] EMPTY_BOOLEAN_ARR = new boolean[0];

    /**
     * Each entry of the 2-dimensional array contains the namespaces defined on that
     * level/depth. They are of the form: [[reported, prefix,uri,...],[reported, prefix,uri,...]].
     * prefix can be null. The length of the array is a multiple of 2 + 1.
     * 
     * If the first item in the list is {@link #NsReportedTrue}, the rest of the list has
     * already been reported.
     * 
     * A non-existing item in the 2-dimensional array indicates no namespaces
     * on that level (i.e. null).
     */
    protected static final String[][] EMPTY_NS_ARR = new String[0][];

    /**
     * Minimal increase of the depth arrays with this delta.
     */
    protected static final int DEPTH_DELTA = 5;

    /**
     * Supplies nrOfSteps, the initial capacity of each CurrentSteps created when the depth arrays
     * grow.
     */
    protected final Tree tree;

    public final StepListenerContext stepContext;
    
    /**
     * Array of current steps on the current level.
     */
    protected CurrentSteps[] currentSteps = EMPTY_CURRENTSTEPS_ARR;

    /**
     * Indicates if there was a match on the current level.
     */
    protected boolean[] match = EMPTY_BOOLEAN_ARR;

    /**
     * Indexed by depth like currentSteps and match; ensureDepth grows all three to the same
     * length. A slot is null when that depth defines no namespaces.
     */
    public String[][] ns = EMPTY_NS_ARR;
    
    /**
     * @param tree execution tree for this step.
     */
    protected DepthContext(Tree tree, StepListenerContext listenerContext) {
      assert tree != null;
      this.tree = tree;
      assert listenerContext != null;
      this.stepContext = listenerContext;
    } 

    /**
     * Start a new document, resets this state.
     * @return the current step for the new depth. Is reset and leading to the first steps.
     */
    CurrentSteps reset() {
      // Reset to the document depth.
      stepContext.currentDepth = 0;
  
      // Reset the content of the depth.
      // This is on the Document level, it is enough to start off 
      // with an array of a reasonable default length (not 0!).
      int minimalDepth = DEPTH_DELTA;
      // The arrays are empty only on the first document; later documents keep the grown arrays and
      // only clear slot 0.
      if (currentSteps.length < minimalDepth + 1) {
        ensureDepth(minimalDepth);
      }
      
      // Slot 0 is reused across documents, so the steps and match flag of the previous document
      // must be cleared here.
      currentSteps[stepContext.currentDepth].size = 0;
      match[stepContext.currentDepth] = false;
  
      return currentSteps[stepContext.currentDepth];
    }
    
    /**
     * On a StartElement event.
     */
    void startDepth() {
      // Increase one level.
      stepContext.currentDepth++;
      // The depth grows by one per call, so one DEPTH_DELTA growth is always enough here; for
      // example depth 5 with length 5 grows to 10.
      if (currentSteps.length < stepContext.currentDepth + 1) {
        ensureDepth(stepContext.currentDepth);
      }
      // Slots are reused when the same depth is entered again, so steps and a match flag left by a
      // previous sibling are discarded.
      currentSteps[stepContext.currentDepth].size = 0;
      match[stepContext.currentDepth] = false;
    }
  
    /**
     * On a EndElement Event.
     */
    void endDepth() { 
      // Reset the namespaces
      ns[stepContext.currentDepth] = null;
      // Decrease one depth
      stepContext.currentDepth--;
      // Fails when more end events arrive than start events. The namespace slot was cleared before
      // the decrement, so it is the closed depth that is reset.
      assert stepContext.currentDepth >= 0;
    }
      
    /**
     * Add a namespace to the given depth.
     * @param prefix prefix of the namespace (can be null).
     * @param uri uri of the namespace
     * @param depth depth at which the namespace needs to be added.
     */
    void addNamespace(String prefix, String uri, int depth) {
      // This check may replace the ns array, so ns[depth] is read only after it.
      if (ns.length < depth + 1) {
        ensureDepth(depth);
      }
      assert ns.length == match.length;
      // A new list starts unreported: [NsReportedFalse, prefix, uri].
      if (ns[depth] == null) {
        ns[depth] = new String[]{
            NsReportedFalse, 
            prefix,
            uri};
      } else {
        String[] oldNsSlot = ns[depth];
        // Appending copies the list and keeps its reported flag; a length-3 list becomes length 5,
        // with the new pair at indices 3 and 4.
        ns[depth] = new String[oldNsSlot.length + 2];
        System.arraycopy(oldNsSlot, 0, ns[depth], 0, oldNsSlot.length);
        ns[depth][oldNsSlot.length] = prefix;
        ns[depth][oldNsSlot.length + 1] = uri;
      }
    }
    
    /**
     * Ensure that the depth is of size <code>depth+1</code> in all arrays and
     * increase it by {@link #DEPTH_DELTA} in that setting.
     * @param depth needed depth.
     */
    protected void ensureDepth(int depth) {
      assert depth >= 0;
      // Each call grows all three arrays by exactly DEPTH_DELTA, whatever depth is asked for.
      assert currentSteps.length < depth + 1;
      assert currentSteps.length == match.length;
      assert currentSteps.length == ns.length;
  
      // Increase the currentSteps array and initialize all elements that were added.
      CurrentSteps[] oldSteps = currentSteps;
      currentSteps = new CurrentSteps[oldSteps.length + DEPTH_DELTA];
      System.arraycopy(oldSteps, 0, currentSteps, 0, oldSteps.length);
      for (int i = 0; i < DEPTH_DELTA; i++) {
        // Every new slot gets its own CurrentSteps, so callers can set size on any slot without a
        // null check. New match slots start false and new ns slots start null.
        currentSteps[oldSteps.length + i] = new CurrentSteps(tree.nrOfSteps);
      }
  
      // Increase the match array.
      boolean[] oldMatch = match;
      match = new boolean[oldMatch.length + DEPTH_DELTA];
      System.arraycopy(oldMatch, 0, match, 0, oldMatch.length);
  
      // Increase the ns array.
      String oldNs[][] = ns;
      ns = new String[oldNs.length + DEPTH_DELTA][];
      System.arraycopy(oldNs, 0, ns, 0, oldNs.length);
    }
    
	/**
	 * Printable representation of the depth state.
	 * @return printable representation of the depth state.
	 */
	public String toString() {
	  // Uses the platform line separator. Relies on match being at least as long as currentSteps.
	  String p = System.getProperty("line.separator");
	  StringBuffer buf = new StringBuffer();
	  buf.append("Current depth: ").append(stepContext.currentDepth).append(p);
	  buf.append("Depth state:").append(p);
	  for (int i = 0; i < currentSteps.length; i++) {
	    buf.append('[').append(i).append(']');
	    buf.append(" - ").append(match[i]);
	    buf.append(" - ").append(currentSteps[i].toString());
	    buf.append(p);
	  }
     return buf.toString();
   }
  } 

  /**
   * A collection of current steps. Adding is always appending at the end of the
   * list, start is always from the beginning. 
   * 
   * An empty list of Steps is fine to represent a null.
   */
  static class CurrentSteps {

    /**
     * Only the first size entries are valid. Later entries may still hold steps from before a
     * reset, since a reset only sets size to 0.
     */
    public Step[] steps;

    public int size;

    public CurrentSteps(int initialCapacity) {
      assert initialCapacity >= 0;
      steps = new Step[initialCapacity];
      size = 0;
    }

    public void add(Step step) {
      assert step != null;
      if (size == steps.length) {
        Step[] tmp = steps;
        // Capacity grows to 2n+1, so an initial capacity of 0 still works: 0, 1, 3, 7.
        steps = new Step[(tmp.length * 2) + 1];
        System.arraycopy(tmp, 0, steps, 0, tmp.length);
      }
      steps[size++] = step;
    }

    public void addAll(Step[] stepsToAdd) {
      assert stepsToAdd != null;
      if (steps.length < size + stepsToAdd.length) {
        Step[] tmp = steps;
        // Grows by exactly the number added, which is enough because capacity is never below size;
        // capacity 4 with size 3, adding 2, gives 6.
        steps = new Step[steps.length + stepsToAdd.length];
        System.arraycopy(tmp, 0, steps, 0, tmp.length);
      }
      System.arraycopy(stepsToAdd, 0, steps, size, stepsToAdd.length);
      size += stepsToAdd.length;
    }
    
    /**
     * Printable representation of the current steps.
     * @return printable representation of the current steps.
     */
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("[");
      for (int i = 0; i < size; i++) {
    	if (i > 0) { buf.append(", "); }
        buf.append(steps[i].toString());
      }
      buf.append("]");
      return buf.toString();
    }
  }
  
  /** The tree to use for projecting. */
  protected final Tree tree;
  
  /** State of the depth. */
  protected final DepthContext depthContext;
  
  /** Evaluation of a new node. */
  final AbstractProjectingImpl.NodeEvaluator startNodeEvaluator = new StartNodeEvaluator();
  
  /** Evaluation of ending a node. */
  final AbstractProjectingImpl.NodeEvaluator endNodeEvaluator = new EndNodeEvaluator();
  
  /** Evaluation of a leaf node. */
  final AbstractProjectingImpl.NodeEvaluator leafNodeEvaluator = new LeafNodeEvaluator();
  
  /**
   * Indicates if processing can be suspended. This is used as an optimization
   * for the StAX API.
   */
  boolean suspend;

  /**
   * Constructs the base implementation class.
   * @param tree execution tree to evaluate.
   */
  protected AbstractProjectingImpl(Tree tree, StepListenerContext listenerContext) {
    assert tree != null;
    this.tree = tree;
  
    // This overridable call runs from the constructor. tree is assigned first because the override
    // in AbstractProjectingStreamReaderImpl reads it.
    depthContext = createDepthContext(listenerContext);
  }

  /**
   * Return the step listener context.
   * @return the step listener context.
   */
  protected StepListenerContext getStepListenerContext() {
    return depthContext.stepContext;
  }

  /**
   * Reset this evaluation. A tree consists of multiple documents. This only
   * pertains to one document at a time.
   * @throws XQueryException if error with initializing the resource.
   */
  void reset() throws XQueryException {
    
    // Must run before addAll below: it clears slot 0, which then receives the first steps of the
    // tree.
    depthContext.reset();
    
    // Initialize the root depth as starting point.
    suspend = false;
  
    // Initialize the currentSteps stack. (same object as returned by super.reset).
    CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
    currentSteps.addAll(tree.firstSteps);
  }
  
  /**
   * Construct the depth context to use.
   * @param listenerContext the step listener context.
   * @return the depth context used.
   */
  DepthContext createDepthContext(StepListenerContext listenerContext) {
    return new DepthContext(tree, listenerContext);
  }

  /**
   * Indicate whether the processing can suspend. This is the case when every
   * current step on the current depth is on axis 8, accepts all node types,
   * has no next steps and has no listeners.
   * @return <code>true</code> if processing can be suspended.
   */
  boolean canSuspend() {
    CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
    // With nothing left to match at this depth, processing is not suspended.
    if (currentSteps.size == 0) {
      return false; // If there are no more intrested paths, it can't be done.
    }

    // If there is an intrested path that can't be suspended, we are not done.
    for (int ix = 0; ix < currentSteps.size; ix++) {
      Step step = currentSteps.steps[ix];

      if (step.axis != Step.BITMASK_DESCENDANT || step.nodeTest.nodeTypeMask != NodeTest.BITMASK_ANY_KIND
          || step.nextSteps.length != 0
          || step.listeners != null) { // Not allowed to suspend when having listeners.
        return false;
      }
    }

    return true;
  }


  /**
   * Evaluate a node against all next steps of each current step.
   * 
   * @param axis
   *          required axis of the next step.
   * @param matchContext
   *          the context to match against.
   * @param steps
   *          the array of current steps.
   * @return the next step on the axis and passes the node test.
   */
  static Step[] evaluateNextSteps(short axis, NodeTest.MatchContext matchContext, Step[] steps) {
    // When nothing matches, the shared Step.EMPTY_ARRAY is returned. Hits keep the order of parent
    // and next steps, and a step reached from two parents appears twice.
    Step[] matchedSteps = Step.EMPTY_ARRAY;
    for (int parentStepIx = 0; parentStepIx < steps.length; parentStepIx++) {
      Step parentStep = steps[parentStepIx];
      for (int stepIx = 0; stepIx < parentStep.nextSteps.length; stepIx++) {
        Step step = parentStep.nextSteps[stepIx];
        // The step must take every kind the context stands for, not only one of them: the
        // any-kind context of a node() path would find the text() or comment() step of another
        // path over the same nodes.
        if (axis == step.axis && evaluate(matchContext, step)
            && (step.nodeTest.nodeTypeMask & matchContext.nodeType) == matchContext.nodeType) {
          Step[] tmp = matchedSteps;
          matchedSteps = new Step[tmp.length + 1];
          matchedSteps[tmp.length] = step;
          System.arraycopy(tmp, 0, matchedSteps, 0, tmp.length);
        }
      }
    }
    return matchedSteps;
  }

  /**
   * Evaluate a node against the given steps.
   * 
   * @param matchContext
   *          the context to match against.
   * @param steps
   *          the array of steps.
   * @return the steps that pass the node test.
   */
  static Step[] evaluate(NodeTest.MatchContext matchContext, Step[] steps) {
    // When nothing matches, the shared Step.EMPTY_ARRAY is returned; hits keep the input order.
    Step[] matchedSteps = Step.EMPTY_ARRAY;
    for (int stepIx = 0; stepIx < steps.length; stepIx++) {
      Step step = steps[stepIx];
      if (evaluate(matchContext, step)) {
        Step[] tmp = matchedSteps;
        matchedSteps = new Step[tmp.length + 1];
        matchedSteps[tmp.length] = step;
        System.arraycopy(tmp, 0, matchedSteps, 0, tmp.length);
      }
    }
    return matchedSteps;
  }
  
  /**
   * Evaluate a node against the node test of a step.
   * 
   * @param matchContext
   *          the context to match against.
   * @param step
   *          A step to evaluate
   * @return the node passes the node test of the step.
   */
  static boolean evaluate(NodeTest.MatchContext matchContext, Step step) {
    // A step passes when its type mask shares a bit with the node type and, if it has a matcher,
    // that matcher accepts the node. A null matcher adds no further check.
    return ((step.nodeTest.nodeTypeMask & matchContext.nodeType) != 0
        && (step.nodeTest.matcher == null || step.nodeTest.matcher.matcher.matches(matchContext)));
  }
  
  interface NodeEvaluator {
	  
	/**
	 * Evaluate a node. <p>
	 * @param matchContext the object used for matching the node (name, type, attributes, etc.).
	 * @return <code>true</code> if the node is matched by a step.
	 * @exception XQueryException in case of an exception on the node evaluation.
	 */
	public boolean evaluateNode(NodeTest.MatchContext matchContext) throws XQueryException;
  }
  
  /**
   * Evaluates the start of a node and goes down one depth.
   */
  protected final class StartNodeEvaluator implements NodeEvaluator {

	/**
	 * Event evaluator for new nodes.
	 * @param matchContext context of the new node to be matched.
	 * @return <code>true</code> if the node is matched by a step.
	 * @exception XQueryException in case of an exception on the node evaluation.
	 */
	public boolean evaluateNode(NodeTest.MatchContext matchContext) throws XQueryException {
		assert matchContext != null;

	  // Evaluate the current step
	  CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
  
	  // Going down a depth 
	  depthContext.startDepth();
	  // The parent's steps were read before startDepth, which moves to the child slot and clears
	  // it; swapping these two reads would lose the parent's steps.
	  CurrentSteps nextSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
  
	  boolean match = false;
	  for (int currentIx = 0; currentIx < currentSteps.size; currentIx++) {
		Step current = currentSteps.steps[currentIx];
		assert (current.axis & Step.BITMASK_PARENT) == 0;
		        
		// Add the current step to the next steps.
		if ((current.axis & Step.BITMASK_DESCENDANT) != 0) {
		  // Steps with axis bit 8 stay active one depth further down, whether or not this node
		  // matches.
		  nextSteps.add(current);            
		}
		// If it matched, evaluate the nextsteps.
        if ((current.nodeTest.nodeTypeMask & matchContext.nodeType) != 0
            && (current.nodeTest.matcher == null  
            || current.nodeTest.matcher.matcher.matches(matchContext))) {
   		  // Listeners run after startDepth, so they see the depth of the new node.
   		  match = true;

          // Invoke listeners.
          if (current.listeners != null) {
	        for (int listenerIx = 0; listenerIx < current.listeners.length; listenerIx++) {
	          current.listeners[listenerIx].match(depthContext.stepContext);
		    }
          }
          // Next steps are tested against this same node and may add further steps to the child
          // level.
          match |= evaluateNext(matchContext, current, nextSteps);
		}
	  }
  	  
	  // Store the match information.
	  depthContext.match[depthContext.stepContext.currentDepth] = match;
  
	  // The flag is stored at the child depth so the matching end event can read it before
	  // popping.
	  return match;
    }

	/**
	 * Evaluate the current step for the next steps. Recursive.
	 * 
	 * @param matchContext context of the new node to be matched.
	 * @param current
	 *          current step to evaluate its next steps.
	 * @param nextSteps
	 *          new created nextSteps
	 * @throws XQueryException In case of an error on evaluation.
	 */
	private boolean evaluateNext(NodeTest.MatchContext matchContext, Step current, CurrentSteps nextSteps)
			throws XQueryException {
		boolean match = false;
		// Recursive: each next step that matches this node has its own next steps tested too, all
		// added to the same child list.
		for (int nextIx = 0; nextIx < current.nextSteps.length; nextIx++) {
			Step next = current.nextSteps[nextIx];
	
			// Add the next step to the next steps.
			if ((next.axis & NEXT_STEP_MASK) != 0) {
				nextSteps.add(next);
			}
			// Match the node type and if it matched, evaluate the next steps.
			if ((next.axis & Step.BITMASK_SELF) != 0
					&& (next.nodeTest.nodeTypeMask & matchContext.nodeType) != 0) {
				if (next.nodeTest.matcher == null 
						|| next.nodeTest.matcher.matcher.matches(matchContext)) {
					// Invoke listeners.
					if (next.listeners != null) {
						for (int listenerIx = 0; listenerIx < next.listeners.length; listenerIx++) {
							next.listeners[listenerIx].match(depthContext.stepContext);
						}
					}
					match |= evaluateNext(matchContext, next, nextSteps);
				}
			}
		}
		return match;
    }
  }
  
  /**
   * Evaluates the end of a node and goes up one depth.
   */
  protected final class EndNodeEvaluator implements NodeEvaluator {

    /**
     * Event evaluator for ending nodes. Indicating if any in the tree resulted
     * in a match.
     * @return boolean indicating if this node (or deeper) resulted in a match.
     * @exception XQueryException in case of an exception on the node
     *  evaluation.
     */
	public boolean evaluateNode(NodeTest.MatchContext matchContext) throws XQueryException {
      // Get out match information.
      boolean match = depthContext.match[depthContext.stepContext.currentDepth];
  
	  // Popping out depth.
	  depthContext.endDepth();
  
      // The flag was read before endDepth lowered the depth; reading it afterwards would give the
      // parent's flag.
      return match;
    }
  }
  
  /**
   * Evaluates a leaf node against the current steps.
   */
  protected final class LeafNodeEvaluator  implements NodeEvaluator {

	/**
	 * Event evaluator for new leaf nodes.
	 * @param matchContext context of the leaf node to be matched.
	 * @return <code>true</code> if the node is matched by a step.
	 * @exception XQueryException in case of an exception on the node
	 *  evaluation.
	 */
	public boolean evaluateNode(NodeTest.MatchContext matchContext) throws XQueryException {
    	// Evaluate the current step
    	CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];

    	// Temp pushing of 1 depth, used for step listener context. 
    	depthContext.stepContext.currentDepth++;
        // The depth is raised without startDepth, so no arrays are grown or cleared, and listeners
        // see the depth a child element would have. The finally block restores the depth even when
        // a listener throws.
        try {
            boolean match = false;
            for (int currentIx = 0; currentIx < currentSteps.size; currentIx++) {
              Step current = currentSteps.steps[currentIx];
              assert (current.axis & Step.BITMASK_PARENT) == 0;
              
              // If it matched
              if (((current.nodeTest.nodeTypeMask & matchContext.nodeType) != 0
                  && (current.nodeTest.matcher == null
                  || current.nodeTest.matcher.matcher.matches(matchContext)))) {
                match = true;
    
                // Invoke listeners.
                if (current.listeners != null) {
                  for (int listenerIx = 0; listenerIx < current.listeners.length; listenerIx++) {
                    current.listeners[listenerIx].match(depthContext.stepContext);
                  }
                }
                evaluateSelfSteps(matchContext, current);
              }
    
            }
    
            // Unlike StartNodeEvaluator, no steps are carried to a deeper level; of the next steps,
            // only the self steps are evaluated, on this same node.
            return match;
        }
        finally {
	    	  // Pop out 1 depth.
		      depthContext.stepContext.currentDepth--;
        }
    }

	/**
	 * Invoke the listeners of the self steps that follow the current step and match this node,
	 * as StartNodeEvaluator.evaluateNext does. Recursive.
	 */
	private void evaluateSelfSteps(NodeTest.MatchContext matchContext, Step current) throws XQueryException {
		for (int nextIx = 0; nextIx < current.nextSteps.length; nextIx++) {
			Step next = current.nextSteps[nextIx];
			if ((next.axis & Step.BITMASK_SELF) != 0 && evaluate(matchContext, next)) {
				if (next.listeners != null) {
					for (int listenerIx = 0; listenerIx < next.listeners.length; listenerIx++) {
						next.listeners[listenerIx].match(depthContext.stepContext);
					}
				}
				evaluateSelfSteps(matchContext, next);
			}
		}
	}

  }


  
  /**
   * Evaluates a node against the current steps without changing the depth.
   */
  protected final class   CurrentStartLeafNodeEvaluator implements NodeEvaluator {

    /**
     * Evaluate the node against the current steps on the current depth.
     * 
     * @return boolean indicating if this node resulted in a match.
     * @exception XQueryException in case of an exception on the node
     *  evaluation.
     */
	public boolean evaluateNode(NodeTest.MatchContext matchContext) throws XQueryException {
	  // Evaluate the current step
      CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];

      // Same test as LeafNodeEvaluator, but the depth is not raised, so listeners see the current
      // depth.
      boolean match = false;
      for (int currentIx = 0; currentIx < currentSteps.size; currentIx++) {
        Step current = currentSteps.steps[currentIx];
        assert (current.axis & Step.BITMASK_PARENT) == 0;
        
        // If it matched
        if (((current.nodeTest.nodeTypeMask & matchContext.nodeType) != 0
        	    && (current.nodeTest.matcher == null 
        	    || current.nodeTest.matcher.matcher.matches(matchContext)))) {
		  match = true;

		  // Invoke listeners.
		  if (current.listeners != null) {
		    for (int listenerIx = 0; listenerIx < current.listeners.length; listenerIx++) {
		      current.listeners[listenerIx].match(depthContext.stepContext);
		    }
		  }
		}
		
      }

      return match;
    }
  }

  /**
   * Returns the match information of the current depth without changing the depth.
   */
  protected final class   CurrentEndNodeEvaluator  implements NodeEvaluator {

	/**
	 * Return the match information of the current depth.
	 * @return boolean indicating if this node (or deeper) resulted in a match.
	 * @exception XQueryException in case of an exception on the node
	 *  evaluation.
	 */
	public boolean evaluateNode(NodeTest.MatchContext matchContext) throws XQueryException {
	  // Nothing is popped; the flag stays for a later end event.
	  return depthContext.match[depthContext.stepContext.currentDepth];
	}
  }
}
