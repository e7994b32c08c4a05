package com.qualabex.xquery.mediator.projection;

/**
 * Mutable state passed to listeners during reading. nsPolicy is fixed at construction and is null
 * when the no-argument constructor is used.
 */
public class StepListenerContext {

    /** The current XML event. */
    public int currentEvent;

    /** The current depth of the input stream.*/
    public int currentDepth;

    /**
     * The context object for this <code>StepListener</code>.
     * The <code>StepListener</code> can use this context object for storing
     * data temporarily, e.g. between the time a tag is opened and closed. An
     * example is that it can store the attributes here.
     *
     * @see StepListener
     * @see Step
     */
    public Object obj1;

    /**
     * Internal flag that stepListeners can use for communication around
     * their current depth
     */
    public boolean b1;

    /**
     * Namespace Policy
     */
    public final NamespacePolicy nsPolicy;

    /**
     * Default constructor
     */
    public StepListenerContext() {
        this(null);
    }

    /**
     * Full constructor
     * @param policy namespace policy
     */
    public StepListenerContext(NamespacePolicy policy) {
        nsPolicy = policy;
    }

}
