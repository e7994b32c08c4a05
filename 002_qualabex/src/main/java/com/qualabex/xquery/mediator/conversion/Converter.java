package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Turns one result item into the Java object an XQJ getter hands out. A result reaches a converter
 * either as a Saxon item or as a stream reader positioned just before the item's first event.
 */
public interface Converter {

    /**
     * Converts a Saxon item.
     */
    Object convert(ObjectModelFactory omFactory, Item i) throws XQueryException;

    /**
     * Converts the item whose events the reader delivers next. The reader is advanced past the
     * events that are read.
     */
    Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr) throws XQueryException;
}
