package com.qualabex.xquery.mediator.plan;

/**
 * Implements an object that can contain a list of lambdas that need to be
 * called in order.
 */
abstract class SAXContext implements SAXEvent {
    private ExplainPlanVisitor.LinkedList     list_;
    private int            id_;
    private SAXContext parent_;

    /**
     * Creates an object that will contain a list of lambdas.
     */
    public SAXContext (SAXContext parent, int id) {
        parent_ = parent;
        id_     = id;

        // Each context owns its own list; add only appends, and the subclass decides whether the
        // list runs forward or in reverse.
        list_ = new ExplainPlanVisitor.LinkedList(null);
    }

    /**
     * Adds the given object into the list.
     */
    public void add (SAXEvent run) {
        list_.add (run);
    }

    /**
     * @return The list of events held by this context.
     */
    public ExplainPlanVisitor.LinkedList getList() {
        return list_;
    }

    /**
     * @return The parent context so that we can know where we had started.
     */
    public SAXContext getParent() {
        return parent_;
    }

    /**
     * A context can be moved under another parent after construction; getParent then reports the
     * new one.
     */
    public void setParent (SAXContext parent) {
        parent_ = parent;
    }

    public String toString() {
        return "SAXContext(" + Integer.toString (id_) + ")";
    }

    /**
     * SAXEvent.
     */
    public int id() {
        return id_;
    }
}
