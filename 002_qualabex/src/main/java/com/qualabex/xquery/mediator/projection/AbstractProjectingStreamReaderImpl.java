package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.util.XQueryException;

/**
 * Extends the default {@link AbstractProjectingImpl} class to support the StAX 
 * interfaces. 
 */
abstract class AbstractProjectingStreamReaderImpl extends AbstractProjectingImpl {

  /**
   * Specific state needed for the STAX interface where we need to
   * keep into account the events on a depth different from the current depth.
   */
  static class StreamingDepthContext extends AbstractProjectingImpl.DepthContext {

    /**
     * @param tree execution tree for this step.
     */
    public StreamingDepthContext(Tree tree, StepListenerContext listenerContext) {
      super(tree, listenerContext);
    }

    /**
     * On a StartElement event.
     */
    @Override
	public void startDepth() {
      // Namespaces of the current depth that are not yet reported
      // are kept for the new depth.
      String[] pns = ns[stepContext.currentDepth];

      // The parent's list was read before the depth moved. Unreported namespaces are shared by
      // reference with the child so they are reported on the next element; reported ones are
      // dropped.
      super.startDepth();
      
      // The comparison is by reference, so slot 0 must hold the NsReportedTrue constant itself,
      // not an equal string.
      if (pns != null && pns[0] == NsReportedTrue) {
        ns[stepContext.currentDepth] = null;
      }
      else {
        ns[stepContext.currentDepth] = pns;
      }
    }

	/**
     * On a EndElement Event.
     */
    @Override
	public void endDepth() { 
      // Namespaces of the depth being closed that were already
      // reported are kept at that depth.
      String[] cns = ns[stepContext.currentDepth];

      // Step depth
      super.endDepth();

      // The base endDepth nulled the closed slot; a reported list is restored there, one above the
      // new current depth.
      if (cns != null && cns[0] == NsReportedTrue) {
        ns[stepContext.currentDepth + 1] = cns;
      }
    }
      
    /**
     * Add a namespace to the given depth.
     * @param prefix prefix of the namespace (can be null).
     * @param uri uri of the namespace
     * @param depth depth at which the namespace needs to be added.
     */
    @Override
    public void addNamespace(String prefix, String uri, int depth) {
      // An empty slot starts a new list through the base method, at the current depth.
      if (ns[depth] == null) {
        super.addNamespace(prefix,uri,stepContext.currentDepth);
      }
      else {
          
        // After startDepth a child may share its parent's list by reference. The list is copied
        // first so the change stays at this depth.
        if (ns[depth] == ns[depth-1]) {
          // Unique the namespace for the current depth, 
          // not for this and outerlevels.
          String[] tmp = ns[depth];
          ns[depth] = new String[tmp.length];
          System.arraycopy(tmp, 0, ns[depth], 0, tmp.length);
        }
        // Check if prefix is not already used for this depth.
        int prefixIx = -1;
        // Prefixes sit at odd indices with their URI right after; a null prefix matches only
        // another null prefix.
        for (int ix=1;ix<ns[depth].length;ix+=2) {
          String p = ns[depth][ix];
          if (p == prefix || ( p != null && prefix != null && p.equals(prefix))) {
            prefixIx = ix;
            break;
          }
        }
        
        // A new prefix is appended. A known prefix at this depth gets its URI replaced in place,
        // and the list keeps its reported flag.
        if (prefixIx == -1) {
          super.addNamespace(prefix,uri,depth);
        }
        else {
          // Prefix needs to be overwritten.
            ns[depth][prefixIx+1]=uri;
        }
      }
    }
  }
  
  final NodeEvaluator[] eventType2NodeEvaluator;

  final NodeEvaluator[] currentNodeEvaluator;

  final NodeTest.MatchContext[] eventType2MatchContext;

  final NodeTest.MatchContext elementContext;
  
  final NodeTest.MatchContext piContext;

  /**
   * Constructs the base StAX implementation class.
   * @param tree execution tree to evaluate.
   * @throws XQueryException if error with initializing the resource.
   */
  protected AbstractProjectingStreamReaderImpl(Tree tree, StepListenerContext listenerContext) throws XQueryException {
    // super creates depthContext, so it exists before reset below.
    super(tree, listenerContext);

	// These abstract factories run during construction, before subclass field initializers.
	elementContext = createElementMatchContext();
    assert elementContext != null;

    piContext = createPIMatchContext();
    assert piContext != null;

    eventType2NodeEvaluator = createEventType2NodeEvaluator();
    
    eventType2MatchContext = createEventType2MatchContext();

	// Create the current steps evaluator for StAX.
    currentNodeEvaluator = createEventType2CurrentNodeEvaluator();
  
    // Puts the first steps of the tree at depth 0 so the reader is ready before the first event.
    reset();
  }

  /**
   * Small override for adding STAX specific state.
   */
  @Override
  DepthContext createDepthContext(StepListenerContext listenerContext) {
    return new StreamingDepthContext(tree, listenerContext);
  }

  abstract NodeTest.MatchContext createElementMatchContext();

  abstract NodeTest.MatchContext createPIMatchContext();

  abstract NodeTest.MatchContext[] createEventType2MatchContext();
  
  abstract NodeEvaluator[] createEventType2NodeEvaluator();
  
  abstract NodeEvaluator[] createEventType2CurrentNodeEvaluator();

}
