/*
 * FIFO of Saxon items held in a growable array between startIx (head) and endIx (tail).
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.Value;

final class SaxonItemMatchQueue extends MatchQueue {
    private Item[] queue;
    private int startIx, endIx;

    public SaxonItemMatchQueue() {
        this.startIx = this.endIx = 0;
        clearQueue();
    }

    /**
     * Grows to length*2+1 when the tail reaches the end, so capacity runs 0, 1, 3, 7. Popped slots
     * are not reused until the queue empties.
     */
    public void push(Item item) {
        if (endIx == queue.length) {
            Item[] tmp1 = queue;
            queue = new Item[tmp1.length * 2 + 1];
            System.arraycopy(tmp1, 0, queue, 0, tmp1.length);
        }
        queue[endIx++] = item;
        hasItems = true;
    }

    public Item popAsItem() {
        // The slot is nulled to drop the reference. When the last item leaves, both indexes reset
        // to 0 so the array fills from the start again.
        assert endIx - startIx > 0;
        Item item = queue[startIx];
        queue[startIx++] = null;
        hasItems = ((endIx - startIx) != 0);
        if (!hasItems)
            endIx = startIx = 0;
        return item;
    }

    public Value popAsValue() {
        assert endIx - startIx > 0;
        Item item = queue[startIx];
        queue[startIx++] = null;
        hasItems = ((endIx - startIx) != 0);
        if (!hasItems)
            endIx = startIx = 0;
        return Value.asValue(item);
    }

    public void clearQueue() {
        // Drops the array entirely, so the next push allocates again.
        this.queue = new Item[0];
        this.endIx = 0;
        this.startIx = 0;
        this.hasItems = false;
    }
}
