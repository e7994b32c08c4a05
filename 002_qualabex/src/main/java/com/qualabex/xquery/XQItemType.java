package com.qualabex.xquery;

/**
 * The type of an item, that is a sequence type of exactly one item.
 *
 * @see XQItemAccessor#getItemType()
 */
public interface XQItemType extends XQSequenceType {
    boolean exactlyMatches(XQItemType type);

    /**
     * Returns the built-in atomic type of an atomic value, or of the content of an attribute or
     * element.
     */
    int getBaseItemType();

    /**
     * Tests whether this type is the given type or a subtype of it.
     */
    boolean isOfType(XQItemType type);
}
