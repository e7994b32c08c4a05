package com.qualabex.xml.util;

import java.util.Collection;

/**
 * Interface used for reporting information about namespace scoping
 */
public interface NamespaceContext {
    /**
     * Get the namespace URI bound to a prefix.
     *
     * @param prefix The prefix to look up.
     * @return the namespace URI bound to the specified prefix.
     */
    String getNamespaceURI(String prefix);

    /**
     * Get the prefix bound by a namespace URI.
     *
     * @param namespaceURI The namespace URI to look up.
     * @return the prefix was found during namespace declaration,
     *         <code>null</code> if the namespace prefix is not found.
     */
    String getPrefix(String namespaceURI);

    /**
     * Get a collection of all prefixes known at this namespace level. This
     * collection contains Strings. It is both a read-only collection and live
     * (it reflects the current namespace context).
     *
     * @return a collection of all known prefixes at this namespace level
     */
    Collection/*<String>*/getPrefixes();

    /**
     * Get a collection of all prefixes bound to the given namespaceURI
     * in the <strong>current</strong> namespace context.
     *
     * @param namespaceURI reference namespace name
     * @return Collection of prefixes bound to the given namespaceURI (Strings)
     */
    Collection/*<String>*/getPrefixes(String namespaceURI);

}
