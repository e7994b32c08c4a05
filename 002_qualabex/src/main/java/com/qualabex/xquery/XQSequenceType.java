package com.qualabex.xquery;

/**
 * A sequence type: an item type with an occurrence indicator. The occurrence indicators are
 * 1 (zero or one), 2 (exactly one), 3 (zero or more) and 4 (one or more).
 *
 * @see XQItemType
 */
public interface XQSequenceType {
    boolean exactlyMatches(XQSequenceType type);

    /**
     * Returns the occurrence indicator of the given type.
     */
    int getItemOccurence(XQSequenceType type);

    /**
     * Returns the item type of this sequence type.
     */
    XQItemType getItemType();

    /**
     * Returns the type in XQuery sequence type syntax.
     */
    String getString() throws XQException;

    /**
     * Tests whether this type is the given type or a subtype of it.
     */
    boolean isOfType(XQSequenceType type);
}
