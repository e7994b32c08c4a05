package com.qualabex.xquery.xqj;

import java.util.Properties;

import javax.xml.xquery.XQItem;

/**
 * DDXQItem is an XQItem that wraps a single item.
 */


class DDXQItem extends DDXQAbstractItem implements XQItem {

    /**
     * Shared by all items, so it must never be modified. It is used when an item has no parent and
     * the caller passes no properties.
     */
    protected static final Properties DEFAULT_PROPERTIES = new Properties();

    DDXQItem(Object realItem)
    {
        super(  null, 
            realItem);
    }

    protected String getClosedErrorIdentifier() {
        return "XQJ0024";
    }

    // Uses the parent sequence's serialization parameters when there is a parent
    protected Properties getSerializationParameters(Properties serializationProps) {
        // An item inside a sequence uses that sequence's serialization parameters.
        if (this.parent != null)
            return ((DDXQAbstractSequence)this.parent).getSerializationParameters(serializationProps);
        else
            return serializationProps == null ? 
                DEFAULT_PROPERTIES : 
                serializationProps;
    }
}
