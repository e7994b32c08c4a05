package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * Implements an object that can contain a list of SAXEvent objects.  The
 * list is executed in sequence.
 */
class SAXForwardContext extends SAXContext implements SAXEvent {
    /**
     * Creates an object that will contain a list of SAXEvent's.
     */
    public SAXForwardContext (SAXContext parent, int id) {
        super (parent, id);
    }

    /**
     * SAXEvent.
     */
    public void run() throws XQueryException {
        Iterator iter = getList().iterator();

        // Events run in insertion order; an exception from one event stops the remaining events
        // from running.
        while (iter.hasNext()) {
            ((ExplainPlanVisitor.ListEntry) iter.next()).data.run();
        }
    }
}
