package com.qualabex.xquery;

/**
 * An item made by the data factory, held in memory and independent of any query.
 *
 * @see XQDataFactory
 */
public interface XQCachedItem extends XQItem {
}
