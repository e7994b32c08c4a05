package com.qualabex.xquery;

/**
 * A user mapping between Java objects and items, used instead of the default mapping.
 *
 * @see XQItemAccessor#getObject(XQCommonHandler)
 */
public interface XQCommonHandler {
    /**
     * Makes an item of a Java object.
     */
    XQItem fromObject(Object obj) throws XQException;

    /**
     * Makes a Java object of the item the accessor is on.
     */
    Object toObject(XQItemAccessor item) throws XQException;
}
