package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.XQueryException;

/**
 * Implements an object that can contain a list of SAXEvent objects.  The
 * list is executed in reverse order.
 */
class SAXReverseContext extends SAXContext implements SAXEvent {
    /**
     * Creates an object that will contain a list of SAXEvent's.
     */
    public SAXReverseContext (SAXContext parent, int id) {
        super (parent, id);
    }

    /**
     * SAXEvent.
     */
    public void run() throws XQueryException {
        ExplainPlanVisitor.ListEntry  cursor;

        // This walks backwards through the prev links, so the event added last runs first; an
        // empty list runs nothing.
        for (cursor = getList().last(); cursor != null; cursor = cursor.prev) {
            cursor.data.run();
        }
    }
}
