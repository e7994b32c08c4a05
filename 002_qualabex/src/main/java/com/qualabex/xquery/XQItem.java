package com.qualabex.xquery;

/**
 * An item: an atomic value or a node.
 *
 * @see XQResultItem
 * @see XQCachedItem
 */
public interface XQItem extends XQItemAccessor {
    /**
     * Releases the item. A second close does nothing.
     */
    void close() throws XQException;

    boolean isClosed();
}
