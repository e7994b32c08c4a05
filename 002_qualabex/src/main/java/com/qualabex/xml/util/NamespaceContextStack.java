package com.qualabex.xml.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for keeping track of namespace context of a SAX driver.
 */
public class NamespaceContextStack {

    /**
     * Pool of info objects. The first count entries are in use and the rest are kept for reuse, so
     * the pool grows only to the deepest nesting of declaring elements.
     */
    private ArrayList contexts = new ArrayList();
    private NSContextInfo current = null;
    /**
     * Element depth. An info is pushed only at a level where a prefix is declared, so several
     * levels can share current.
     */
    private int level = 0;
    private int count = 0;

    /**
     * Create a new namespace support instance.
     */
    public NamespaceContextStack() {
        reset();
    }

    ////////////////////////////////////////////////////////////////////
    // Public methods.
    ////////////////////////////////////////////////////////////////////

    /**
     * Reset this Namespace support object for reuse.
     * <p/>
     * <p>It is necessary to invoke this method before reusing the
     * Namespace support object for a new session.</p>
     */
    public void reset() {
        level = 0;
        count = 0;
        // count is 0 here, so push reuses pool entry 0 when it exists.
        current = null;
        current = push();
        current.declarePrefix("xml", "http://www.w3.org/XML/1998/namespace");
    }

    /**
     * Declare a Namespace prefix for this context. One must call this method
     * multiple times (once per prefix).
     *
     * @param prefix The Namespace prefix.
     * @param uri    The Namespace URI.
     */
    public void declarePrefix(String prefix, String uri) {
        // The first declaration at a new level creates an info holding a copy of the enclosing
        // bindings. Further declarations at that level go into the same info.
        if (current.getLevel() < level)
            current = push();
        current.declarePrefix(prefix, uri);
    }

    /**
     * Start a new Namespace context. This must be called exactly once for each
     * new element (startElement event). Immediately <em>before</em> invoking
     * this method, one muss first invoke declarePrefix() for all Namespace
     * prefixes that are mapped for this element.
     */
    public void pushContext() {
        level++;
    }

    /**
     * End the current Namespace context. This must be called exactly once for
     * each element end (endElement event).
     */
    public void popContext() {
        level--;
        // Only an info created deeper than the new level is discarded. Levels that declared
        // nothing just move the counter.
        if (current.getLevel() > level)
            current = pop();
    }

    /**
     * Support routine to conditionally push context and return appropriate
     * info object.
     */
    private NSContextInfo push() {
        NSContextInfo context = null;
        if (count == contexts.size()) {
            context = new NSContextInfo();
            contexts.add(context);
        } else
            context = (NSContextInfo) contexts.get(count);
        count++;
        context.initialize(level, current);
        return context;
    }

    private NSContextInfo pop() {
        // Popping the last in-use entry resets the stack instead, leaving only the "xml" binding.
        if (count > 1)
            count--;
        else
            reset();
        return (NSContextInfo) contexts.get(count - 1);
    }

    public NamespaceContext getNamespaceContext() {
        // Locking makes the next reuse of this info allocate a new context rather than clear the
        // one returned here. Declarations made while this info is still current still show in it.
        return current.getContext(true);
    }

    /**
     * Look up a Namespace URI by prefix.
     */
    public String getNamespaceURI(String prefix) {
        return current.getContext().getNamespaceURI(prefix);
    }

    /**
     * Look up a prefix by Namespace URI.
     */
    public String getPrefix(String uri) {
        return current.getContext().getPrefix(uri);
    }

    /**
     * Return the list of prefixes declared at the current level.
     */
    public List getDeclaredPrefixes() {
        return current.getDeclaredPrefixes(level);
    }

    public Collection/*<String>*/ getPrefixes() {
        return current.getContext().getPrefixes();
    }

    public Collection/*<String>*/ getPrefixes(String namespaceURI) {
        return current.getContext().getPrefixes(namespaceURI);
    }

    static class NSContextInfo {
        /**
         * Returned when current belongs to an outer level, meaning the current level declared
         * nothing.
         */
        private static final List EMPTY_LIST = new ArrayList(1);
        private NamespaceContextImpl context = new NamespaceContextImpl();
        private ArrayList declarations = new ArrayList();
        private int level = -1;
        private boolean locked = false;

        void initialize(int level, NSContextInfo parent) {
            this.level = level;
            declarations.clear();
            if (parent != null) {
                if (locked)
                    context = new NamespaceContextImpl();
                // Each info carries a full copy of the enclosing bindings plus its own, so lookups
                // never walk up the stack. A locked context was handed out and is replaced rather
                // than cleared.
                context.initialize(parent.getContext());
            } else
                context = new NamespaceContextImpl();
            locked = false;
        }

        int getLevel() {
            return level;
        }

        NamespaceContextImpl getContext() {
            return getContext(false);
        }

        NamespaceContextImpl getContext(boolean lock) {
            // Once locked, an info stays locked until initialize; getContext(false) never unlocks
            // it.
            if (!locked)
                locked = lock;
            return context;
        }

        void declarePrefix(String prefix, String uri) {
            declarations.add(prefix);
            context.declarePrefix(prefix, uri);
        }

        public List getDeclaredPrefixes(int currentLevel) {
            if (currentLevel == level)
                return Collections.unmodifiableList(declarations);
            return EMPTY_LIST;
        }
    }

    static class NamespaceContextImpl implements NamespaceContext {
        private HashMap prefixMap = new HashMap();
        private HashMap namespaceMap = new HashMap();

        void initialize(NamespaceContextImpl parent) {
            prefixMap.clear();
            namespaceMap.clear();
            prefixMap.putAll(parent.getPrefixMap());
            namespaceMap.putAll(parent.getNamespaceMap());
        }

        HashMap getPrefixMap() {
            return prefixMap;
        }

        HashMap getNamespaceMap() {
            return namespaceMap;
        }

        /**
         * Rebinding a prefix replaces its URI. For a URI, the last declared prefix is the one
         * getPrefix returns.
         */
        void declarePrefix(String prefix, String uri) {
            String old = (String) prefixMap.put(prefix, uri);
            if (old != null && !old.equals(uri) && namespaceMap.get(old) != null
                    && namespaceMap.get(old).equals(prefix)) {
                namespaceMap.remove(old);
                Collection others = getPrefixes(old);
                if (!others.isEmpty())
                    namespaceMap.put(old, others.iterator().next());
            }
            namespaceMap.put(uri, prefix);
        }

        public String getNamespaceURI(String prefix) {
            return (String) prefixMap.get(prefix);
        }

        public String getPrefix(String uri) {
            return (String) namespaceMap.get(uri);
        }

        public Collection getPrefixes() {
            // An unmodifiable view over this object's map, so it reflects later declarations made
            // into this object only.
            return Collections.unmodifiableCollection(prefixMap.keySet());
        }

        public Collection getPrefixes(String namespaceURI) {
            // Builds a new list rather than a view. namespaceURI must not be null.
            ArrayList result = new ArrayList();
            for (Iterator it = prefixMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                if (namespaceURI.equals(entry.getValue()))
                    result.add(entry.getKey());
            }
            return result;
        }
    }
}
