package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.trans.XPathException;

/**
* A Conduit holds a set of items, making sure that the producer and consumer thread
* synchronize so that if there are more than N items the producer thread waits until
* they are consumed. Once the conduit is closed, further writes are ignored.
*/
class Conduit {

    /**
     * Capacity 32, but write blocks once more than 28 items are unread (items.length - 4), so at
     * most 29 are ever held.
     */
    Item[] items = new Item[32];    // circular buffer of items
    int numberUnread = 0;           // how many items unread? It can be anything from 0 to max-buffer-size
    int firstUnread = 0;            // position of next item to be read
    int nextToBeWritten = 0;        // position for next item to be written
    boolean consumerIsWaiting = false;
    boolean producerIsWaiting = false;
    boolean closed = false;        // set by the input consumer to close the queue
    XPathException exception;      // to be set if the producer throws an exception

    /**
     * Method invoked by the consumer wishing to take an item off the queue. If the queue is
     * empty, the consumer waits
     *
     * @return the object taken off the queue
     * @throws XPathException if the producer has signalled an error
     */

    public synchronized Item read() throws XPathException {
        // A producer error wins over buffered items: the consumer gets the exception even if
        // unread items remain.
        if (exception != null) {
            throw exception;
        }
        // Loops because interrupts are swallowed and a wake-up need not mean an item arrived; it
        // leaves only on an item or an error.
        while (numberUnread == 0 && exception == null) {
            try {
                consumerIsWaiting = true;
                wait();
            } catch (InterruptedException e) {
                // no-op
            }
        }

        if (exception != null) {
            throw exception;
        }
        consumerIsWaiting = false;
        numberUnread--;
        if (producerIsWaiting) {
            notifyAll();
        }
        Item res = items[firstUnread];
        // Index wraps, e.g. after slot 31 the next read is slot 0.
        firstUnread = (firstUnread + 1) % items.length;
        return res;
    }

    /**
     * Method to mark the queue as closed
     */

    public synchronized void close() {
        // Closing discards unread items and wakes a blocked producer; later writes store nothing.
        closed = true;
        numberUnread = 0;
        if (producerIsWaiting) {
            notifyAll();
        }
    }

    /**
     * Method to query whether the queue has been closed
     *
     * @return true if the queue has been closed
     */

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Method invoked by the producer wishing to put an item on the queue. If the buffer is full,
     * the producer waits
     *
     * @param value the item to be put on the queue
     */

    public synchronized void write(Item value) {
        // Waits while 29 or more items are unread; interrupts do not end the wait.
        while (numberUnread > items.length - 4) {
            try {
                producerIsWaiting = true;
                wait();
            } catch (InterruptedException e) {
                // no-op
            }
        }
        producerIsWaiting = false;
        // Checked after waiting, so a producer woken by close drops its item.
        if (closed) {
            return;
        }
        items[nextToBeWritten] = value;
        nextToBeWritten = (nextToBeWritten + 1) % items.length;
        numberUnread++;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

    /**
     * Method invoked by the producer when it has finished
     */

    public synchronized void finish() {
        // A null item marks the end; read returns null once all earlier items are taken. After
        // close it is dropped like any write.
        write(null);
    }

    /**
     * Method invoked by the producer if it throws an exception, to pass the exception to the consumer thread
     *
     * @param exception the exception thrown
     */

    public synchronized void signalProducerError(XPathException exception) {
        // The exception is stored, not thrown; the consumer's next read throws it.
        this.exception = exception;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }

}
