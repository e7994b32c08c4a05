package com.qualabex.xquery.mediator.plan;

import java.util.Iterator;

/**
 * Implements an iterator that returns the objects in the reverse order inside.
 */
class ReverseIterator implements Iterator {
    public ReverseIterator (Iterator iter) {
        // The source is drained here, and the stack then hands items back last-in first-out.
        while (iter.hasNext()) {
            stack_.push (iter.next());
        }
    }

    public boolean hasNext() {
        return stack_.size() > 0;
    }

    public Object next() {
        return stack_.pop();
    }

    public void remove() {
        stack_.pop();
    }

    private Stack stack_ = new Stack();
}
