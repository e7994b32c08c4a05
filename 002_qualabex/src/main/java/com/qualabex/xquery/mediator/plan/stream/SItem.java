package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.util.XQueryException;

/**
 * Item used in SPhysicalOperator implementations.
 * Xpath value can be streaming, or initially contain a streaming value.
 */
final class SItem extends Object implements SValueRepresentation {
    /**
     * Item is either a saxon item, or a XQueryStreamReader.
     * When neither field is defined, the SItem is in a cleared state.
     */
    public Item item;
    /**
     * The constructors set exactly one of item and xsr. Both are null after clear() or the
     * no-argument constructor.
     */
    public SXQueryStreamReader xsr;

    /**
     * Creates an empty SItem.
     */
    public SItem() {
    }

    /**
     * For wrapping a materialized Item.
     */
    public SItem(Item item) {
        super();
        assert item != null;
        this.item = item;
    }

    /**
     * For wrapping a streaming value, represented as SXQueryStreamReader.
     */
    public SItem(SXQueryStreamReader xsr) {
        super();
        assert xsr != null;
        this.xsr = xsr;
    }

    public int getQuantifier() {
        return 0;
    }

    /**
     * An SItem is already a singleton, so no conversion is needed.
     */
    public SItem trySingleton() {
        return this;
    }

    public SSequence iterate() {
        return new SingletonSSequence(this);
    }

    public void clear() {
        this.xsr = null;
        this.item = null;
    }

    @Override
    public String toString() {
        // Also reports "not materialized" for a cleared item, not only a streaming one.
        return this.item != null ? item.toString() : "*!* NOT MATERIALIZED YET *!*";
    }

    // -------------------------
    // Static Inner Child Classes
    // -------------------------

    static class SingletonSSequence extends AbstractSSequence {
        private SItem singleton;

        public SingletonSSequence(SItem sitem) {
            super();
            assert sitem != null;
            this.singleton = sitem;
        }

        /**
         * Hands out the item once; every later call returns null.
         */
        public SItem nextItem() throws XQueryException {
            SItem item = singleton;
            singleton = null;
            return item;
        }
    }
}
