package com.qualabex.xml.util;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A base class for filters
 * - SAX Namespace Interface: Namespace mapping information support.
 */
public class NamespaceContextFilter extends DefaultXMLFilter {

    /**
     * Tracks prefix bindings in step with the element events passing through this filter, so
     * downstream handlers can query the bindings in force.
     */
    private NamespaceContextStack contextStack = new NamespaceContextStack();

    private static final byte UNKNOWN = 0;
    private static final byte START_ELEMENT = 1;
    private static final byte END_ELEMENT = 2;
    private static final byte START_PREFIX = 3;
    private static final byte END_PREFIX = 4;
    /**
     * Records the last event seen; only END_ELEMENT is ever tested, in endPrefixMapping.
     */
    private byte status = UNKNOWN;

    public NamespaceContextFilter() {
        super();
    }

    public NamespaceContextFilter(XMLReader parent) {
        super(parent);
    }

    /**
     * Begin the scope of a prefix-URI Namespace mapping.
     */
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        // Recorded before forwarding, so downstream handlers already see the new binding during
        // their own startPrefixMapping.
        contextStack.declarePrefix(prefix, uri);
        super.startPrefixMapping(prefix, uri);
        status = START_PREFIX;
    }

    /**
     * End the scope of a prefix-URI Namespace mapping.
     */
    public void endPrefixMapping(String prefix)
            throws SAXException {
        // SAX reports endPrefixMapping after endElement. On the first one after an endElement, the
        // pop and push leave the level unchanged but drop the info holding the ended element's
        // declarations. Later calls for the same element skip this because status is then
        // END_PREFIX.
        if (status == END_ELEMENT) {
            contextStack.popContext();
            contextStack.pushContext();
        }
        super.endPrefixMapping(prefix);
        status = END_PREFIX;
    }

    /**
     * startElement.
     */
    public void startElement(
            String namespaceURI,
            String localName,
            String qName,
            Attributes atts)
            throws SAXException {
        // Forwarding before the push keeps the level at the one the prefixes were declared at, so
        // getDeclaredPrefixes returns this element's declarations during the downstream
        // startElement.
        super.startElement(namespaceURI, localName, qName, atts);
        contextStack.pushContext();
        status = START_ELEMENT;
    }

    /**
     * endElement
     */
    public void endElement(
            String namespaceURI,
            String localName,
            String qName)
            throws SAXException {
        // Popping first puts the level back at the element's declaration level for the downstream
        // endElement. Its bindings stay in scope until endPrefixMapping.
        contextStack.popContext();
        super.endElement(namespaceURI, localName, qName);
        status = END_ELEMENT;
    }

    ////////////////////////////////////////////////////////////////////
    // Namespace information implemented for the SAX2 driver.
    ////////////////////////////////////////////////////////////////////

    public NamespaceContext getNamespaceContext() {
        return contextStack.getNamespaceContext();
    }

    /**
     * Look up the namespace URI associated with a prefix in this context.
     */
    public String getNamespaceURI(String prefix) {
        return contextStack.getNamespaceURI(prefix);
    }

    /**
     * Look up one of the prefixes associated with a URI in this context.
     */
    public String getPrefix(String uri) {
        return contextStack.getPrefix(uri);
    }

    /**
     * Return the list of prefixes that were declared in this context.
     */
    public List getDeclaredPrefixes() {
        return contextStack.getDeclaredPrefixes();
    }

    /**
     * Get a collection of all prefixes known at this namespace level. This
     * collection contains Strings. It is both a read-only collection and live
     * (it reflects the current namespace context).
     *
     * @return a collection of all known prefixes at this namespace level
     */
    public Collection/*<String>*/ getPrefixes() {
        return contextStack.getPrefixes();
    }

    /**
     * Get a collection of all prefixes bound to the given namespaceURI
     * in the <strong>current</strong> namespace context.
     *
     * @param namespaceURI reference namespace name
     * @return Collection of prefixes bound to the given namespaceURI (Strings)
     */
    public Collection/*<String>*/ getPrefixes(String namespaceURI) {
        return contextStack.getPrefixes(namespaceURI);
    }
}
