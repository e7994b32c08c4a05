package com.qualabex.xml.util;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A base class for filters
 * - SAX filter: every event from the parent reader is passed on unchanged to the handlers set on
 *   this filter; subclasses override the events they need and call super to pass them on.
 */
public class DefaultXMLFilter extends XMLFilterImpl {

    /**
     * A filter without a parent; one must be set with setParent before parsing.
     */
    public DefaultXMLFilter() {
        super();
    }

    public DefaultXMLFilter(XMLReader parent) {
        super(parent);
    }
}
