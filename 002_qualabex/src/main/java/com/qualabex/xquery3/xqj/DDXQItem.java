/*
 * Plain XQItem that wraps an engine item, as built by DDXQDataFactory.createSequence, and takes
 * its serialization settings from its parent sequence when it has one.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery3.XQItem;

import java.util.Properties;

class DDXQItem extends DDXQAbstractItem implements XQItem {

    // Used when the item has no parent sequence and no properties are given.
    protected static final java.util.Properties DEFAULT_PROPERTIES = new java.util.Properties();

    DDXQItem(Object item) {
        super(null, item);
    }

    protected String getClosedErrorIdentifier() {
        return "XQJ0024";
    }

    /**
     * Defers to the parent sequence when there is one; otherwise uses the given properties, or the
     * shared empty default when they are null.
     */
    protected Properties getSerializationParameters(Properties props) {
        if (parent != null) {
            return ((DDXQAbstractSequence)parent).getSerializationParameters(props);
        } else {
            return props == null ? DEFAULT_PROPERTIES : props;
        }
    }
}
