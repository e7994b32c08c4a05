/*
 * Walks a Saxon item sequence and turns each item into reader events. Tree nodes are expanded
 * through a pull walker whose events are remapped by a lookup table, while attribute nodes, atomic
 * values and parentless orphan nodes each become a single event. _next drives __next and, on a
 * start element, caches the element's name code, attribute collection and namespace declarations
 * for the getters to read. Each getter asserts the event it expects. State such as treeWalker,
 * currentOrphan, currentAttr and currentTextValue is shared between __next and the getters and is
 * replaced at the next advance.
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.exttree.ExtNodeImpl;
import com.qualabex.xquery.saxon.exttree.ExtTreeWalker;
import com.qualabex.xquery.saxon.om.AttributeCollection;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NamespaceDeclarations;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.pull.PullNamespaceReducer;
import com.qualabex.xquery.saxon.pull.PullProvider;
import com.qualabex.xquery.saxon.pull.TreeWalker;
import com.qualabex.xquery.saxon.pull.UnconstructedParent;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.saxon.tinytree.TinyNodeImpl;
import com.qualabex.xquery.saxon.tinytree.TinyTreeWalker;
import com.qualabex.xquery.saxon.trans.UncheckedXPathException;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.tree.NodeImpl;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.util.XQueryException;

/**
 * Exposes a sequence of Saxon items as an XQuery stream of events.
 */

public abstract class SaxonToXQueryStreamReader extends AbstractXQueryStreamReader {

    /**
     * Source of items; a null from next() ends the whole stream with event 0.
     */
    protected SequenceIterator iterator;
    protected Item currentItem = null;
    /**
     * Set only when the current item is an Orphan; the getters test it before falling back to
     * currentAttr.
     */
    protected Orphan currentOrphan;
    protected NodeInfo currentAttr = null;
    /**
     * Reset to -1 for each new item.
     */
    protected int currentBuiltInAtomicType = -1;

    protected AttributeCollection attributes;

    /**
     * Non-null while events are being pulled from inside one item; set to null once that walker
     * reports its end, so the next item is fetched.
     */
    protected PullProvider treeWalker;
    /**
     * Holds the text of the current text event only; cleared at every advance so getText falls
     * back to the walker's or item's string value.
     */
    CharSequence currentTextValue;


    protected NamePool namePool;
    protected Controller controller;

    /**
     * Captured in _next while the walker sits on the start element, so the name getters keep
     * working after the walker's own state would move on.
     */
    protected int elementNameCode;

    // the namespace info for the current element
    private String[] namespacePrefixes;
    /**
     * Parallel to namespacePrefixes; both arrays are reused across elements and only grow.
     */
    private String[] namespaceURIs;
    /**
     * Number of filled entries in the namespace arrays, which can be smaller than the arrays'
     * length.
     */
    private int lastNamespace;

    /**
     * Created lazily for the first UnconstructedParent item and then reset and reused for later
     * ones.
     */
    private PullNamespaceReducer reducer = null;


    /**
     * On a start element the count comes from the cached attribute collection; for a standalone
     * attribute item, that item is the only attribute.
     */
    public int getAttributeCount() {
        assert (eventType == 10 || eventType == 1);
        if (eventType == 1) {
            return attributes.getLength();
        } else {
            assert eventType == 10;
            return 1;
        }
    }

    /**
     * For a standalone attribute item the index is ignored, since there is only one attribute.
     */
    protected int getAttributeNameCode(int index) {
        assert (eventType == 10 || eventType == 1);
        if (eventType == 1) {
            return attributes.getNameCode(index);
        } else {
            assert eventType == 10;
            if (currentOrphan != null) {
                return currentOrphan.getNameCode();
            } else {
                assert currentAttr != null;
                return currentAttr.getNameCode();
            }
        }
    }

    public String getAttributeLocalName(int index) {
        assert (eventType == 10 || eventType == 1);
        if (eventType == 1) {
            return attributes.getLocalName(index);
        } else {
            assert eventType == 10;
            if (currentOrphan != null) {
                return currentOrphan.getLocalPart();
            } else {
                assert currentAttr != null;
                return currentAttr.getLocalPart();
            }
        }
    }

    public String getAttributeNamespace(int index) {
        assert (eventType == 10 || eventType == 1);
        String nsURI;
        if (eventType == 1) {
            nsURI = attributes.getURI(index);
        } else {
            assert eventType == 10;
            if (currentOrphan != null) {
                nsURI = currentOrphan.getURI();
            } else {
                assert currentAttr != null;
                nsURI = currentAttr.getURI();
            }
        }

        // An empty URI is reported as null, so callers such as Validator test for no namespace
        // with null.
        return (nsURI.length() == 0 ? null : nsURI);
    }

    public String getAttributePrefix(int index) {
        assert (eventType == 10 || eventType == 1);
        String p;
        if (eventType == 1) {
            // The prefix is not stored in the collection; it is resolved from the name code
            // through the name pool.
            p = namePool.getPrefix(attributes.getNameCode(index));
        } else {
            assert eventType == 10;
            if (currentOrphan != null) {
                p = currentOrphan.getPrefix();
            } else {
                assert currentAttr != null;
                p = currentAttr.getPrefix();
            }
        }
        // we return null, not "", for default ns.
        return (p == null || p.length() == 0 ? null : p);
    }

    public String getAttributeValue(int index) {
        assert (eventType == 10 || eventType == 1);
        if (eventType == 1) {
            return attributes.getValue(index);
        } else {
            assert eventType == 10;
            if (currentOrphan != null) {
                return currentOrphan.getStringValue();
            } else {
                assert currentAttr != null;
                return currentAttr.getStringValue();
            }
        }
    }

    public String getLocalName() {
        assert eventType == 1;
        return namePool.getLocalName(elementNameCode);
    }

    /**
     * Returns the filled count, not the array length, because the arrays may be larger from an
     * earlier element.
     */
    public int getNamespaceCount() {
        assert eventType == 1;
        return lastNamespace;
    }

    public String getNamespacePrefix(int index) {
        assert eventType == 1;
        // The index must be below getNamespaceCount; entries past that may be stale from an
        // earlier element.
        return namespacePrefixes[index];
    }

    public String getNamespaceURI() {
        assert eventType == 1;
        String uri = namePool.getURI(elementNameCode);
        return (uri.length() == 0 ? null : uri);
    }

    public String getNamespaceURI(int index) {
        assert eventType == 1;
        return namespaceURIs[index];
    }

    /**
     * An orphan PI carries its own value; otherwise the value is read from the walker's current
     * event.
     */
    public String getPIData() {
        assert eventType == 3;
        if (currentOrphan != null) {
            return currentOrphan.getStringValue();
        }
        try {
            return treeWalker.getStringValue().toString();
        } catch (XPathException xpe) {
            throw new RuntimeException(xpe);
        }
    }

    /**
     * The PI target is the local part of the name the walker reports.
     */
    public String getPITarget() {
        assert eventType == 3;
        if (currentOrphan != null) {
            return currentOrphan.getLocalPart();
        }
        int nc = treeWalker.getNameCode();
        return namePool.getLocalName(nc);
    }

    public String getPrefix() {
        assert eventType == 1;
        String p = namePool.getPrefix(elementNameCode);
        // we return null, not "", for default ns.
        return p.length() == 0 ? null : p;
    }


    /**
     * Three sources, in order: cached text of a text event, the walker's string value (e.g. a
     * comment inside a tree), or, with no walker, the item itself (atomic value or orphan).
     */
    public String getText() {
        assert (eventType == 4 || eventType == 12 ||
                eventType == 11 || eventType == 5);
        if (treeWalker != null) {
            if (currentTextValue != null) {
                assert eventType == 4 ||
                        eventType == 12;
                return currentTextValue.toString();
            } else {
                try {
                    return treeWalker.getStringValue().toString();
                } catch (XPathException xpe) {
                    throw new RuntimeException(xpe);
                }
            }

        } else {
            return currentItem.getStringValue();
        }
    }

    /**
     * The cast holds because __next reports 12 only when currentTextValue is a CharSlice.
     */
    public CharSlice getCharactersArray() {
        assert eventType == 12;
        return (CharSlice) currentTextValue;
    }

    public Comparable getAttributeNodeId(int index) {
        assert false;
        return null;
    }

    public Comparable getNodeId() {
        assert false;
        return null;
    }


    /**
     * Unchecked exceptions thrown while pulling are unwrapped so callers see the underlying
     * XPathException.
     */
    protected int _next() throws XQueryException {
        try {
            __next();
            // Element name, attributes and namespace declarations are taken now, while the walker
            // is positioned on the start element.
            if (eventType == 1) {
                elementNameCode = treeWalker.getNameCode();
                attributes = treeWalker.getAttributes();
                buildNamespaceInfo();
            }
        } catch (UncheckedXPathException uxpe) {
            throw uxpe.getXPathException();
        }
        return eventType;
    }

    /**
     * Every attribute is reported with atomic type 1, whatever its value.
     */
    public int getAttributeAtomicType(int index) {
        return 1;
    }

    /**
     * Returns the value of the attribute at the given index.
     */
    public Object getAttributeObject(int index) {
        return getAttributeValue(index);
    }


    /**
     * Advances to the next event, either inside the current tree walker
     * or by moving to the next item of the sequence.
     */
    protected void __next() throws XQueryException {
        // Cleared first so that any non-text event leaves no stale text behind.
        currentTextValue = null;
        if (treeWalker != null) {
            eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
            if (eventType == 4) {
                currentTextValue = treeWalker.getStringValue();
                // zero-length text nodes are skipped
                if (currentTextValue.length() == 0) {
                    // loop until text with length != 0 or not text
                    do {
                        eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
                        if (eventType == 4) {
                            currentTextValue = treeWalker.getStringValue();
                        } else {
                            currentTextValue = null;
                            break;
                        }
                    } while (currentTextValue.length() == 0);

                }

                if (currentTextValue != null) {
                    // text held in a character slice is reported as event 12
                    if (currentTextValue instanceof CharSlice) {
                        eventType = 12;
                    }

                    return;  // saw text - called getStringValue
                }
            }

            // Any other event from the current tree is reported; only 0, meaning the tree is
            // exhausted, falls through to fetch the next item.
            if (eventType != 0) {
                return;
            }

            treeWalker = null;
        }

        // Only reached when no walker is active, so each item is fully consumed before the next is
        // taken.
        currentItem = iterator.next();

        if (currentItem == null) {
            eventType = 0;
            return;
        }

        currentBuiltInAtomicType = -1;

        // Only these three node implementations are walked; other node items (orphans,
        // unconstructed parents) go to the branches below.
        if (currentItem instanceof TinyNodeImpl || currentItem instanceof ExtNodeImpl || currentItem instanceof NodeImpl) {
            NodeInfo node = (NodeInfo) currentItem;
            currentOrphan = null;
            // attribute node
            if (node.getNodeKind() == Type.ATTRIBUTE) {
                currentAttr = node;
                eventType = 10;
            } else {
                if (node instanceof TinyNodeImpl) {
                    treeWalker = new TinyTreeWalker((TinyNodeImpl) node);
                } else if (node instanceof NodeImpl) {
                    treeWalker = TreeWalker.makeTreeWalker(node);
                } else {
                    treeWalker = new ExtTreeWalker((ExtNodeImpl) node);
                }
                // The walker needs the node's configuration before its first next() call.
                PipelineConfiguration plc = new PipelineConfiguration();
                plc.setConfiguration(node.getConfiguration());
                treeWalker.setPipelineConfiguration(plc);
                // Name codes from this walker resolve against this pool, which the name getters
                // use.
                namePool = node.getNamePool();
                // The item's first event is pulled now so it can be reported by this call.
                eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
                if (eventType == 4) {
                    currentTextValue = treeWalker.getStringValue();
                    // text held in a character slice is reported as event 12
                    if (currentTextValue instanceof CharSlice) {
                        eventType = 12;
                    }

                } else {
                    currentTextValue = null;
                }

                return;
            }

        } else if (currentItem instanceof AtomicValue) {
            currentOrphan = null;
            currentAttr = null;
            // atomic value event
            eventType = 11;
            return;

        } else if (currentItem instanceof Orphan) {
            currentOrphan = (Orphan) currentItem;
            currentAttr = null;
            eventType = ConvertOrphan2EventType(currentOrphan);
            return;

        } else {
            // Any other item is treated as an UnconstructedParent; another type would fail the
            // cast.
            assert currentItem instanceof UnconstructedParent;

            UnconstructedParent up = (UnconstructedParent) currentItem;

            // The puller's events are wrapped by the namespace reducer, and all later calls go
            // through the reducer.
            treeWalker = up.getPuller();
            Configuration c = up.getConfiguration();

            if (reducer == null) {
                reducer = new PullNamespaceReducer(treeWalker);
            } else {
                reducer.reset(treeWalker);
            }

            treeWalker = reducer;

            PipelineConfiguration plc = new PipelineConfiguration();
            plc.setConfiguration(c);
            treeWalker.setPipelineConfiguration(plc);
            namePool = c.getNamePool();

            eventType = ConvertPullEvent2XQueryEvent(treeWalker.next());
            if (eventType == 4) {
                currentTextValue = treeWalker.getStringValue();
                // text held in a character slice is reported as event 12
                if (currentTextValue instanceof CharSlice) {
                    eventType = 12;
                }

            } else {
                currentTextValue = null;
            }
        }
    }

    /**
     * Skip to the end tag matching the current start tag, ignoring all intervening
     * characters, comments, PIs, and matched start/end elements.
     */
    public void skipElement() throws XQueryException {
        // Only valid on a start element; the walker skips the whole subtree and its result is
        // expected to map to event 2.
        assert eventType == 1;
        eventType = ConvertPullEvent2XQueryEvent(treeWalker.skipToMatchingEnd());
        assert eventType == 2;
    }


    // maps a node kind (attribute, text, PI, comment) to an event type
    private int ConvertOrphan2EventType(Orphan orphan) {
        assert orphan != null;
        switch (orphan.getNodeKind()) {
        case Type.ATTRIBUTE:
            return 10;
        case Type.TEXT:
            return 4;
        case Type.COMMENT:
            return 5;
        case Type.PROCESSING_INSTRUCTION:
            return 3;
        default:
            assert false;
        }

        return -1;
    }

    // indexed by pull event + 1
    private final static int[] PullEvent2XQueryEvent = {
            0,
            -1,
            -1,
            7,
            8,
            1,
            2,
            -1,
            -1,
            4,
            5,
            3,
    };

    private static int ConvertPullEvent2XQueryEvent(int pullEvent) {
        return PullEvent2XQueryEvent[pullEvent + 1];
    }

    // pre: the current event is a start element
    protected void buildNamespaceInfo() throws XQueryException {
        assert treeWalker != null;

        lastNamespace = 0;
        NamespaceDeclarations nsds = treeWalker.getNamespaceDeclarations();

        int length = nsds.getNumberOfNamespaces();
        if (length == 0) {
            return;
        }

        // common case: a single declaration and no arrays allocated yet;
        // a lone "xml" declaration is ignored.
        if ((length == 1) && (namespacePrefixes == null)) {
            String p = nsds.getPrefix(0);
            if (p.equals("xml")) {
                return;
            }
            namespacePrefixes = new String[1];
            namespaceURIs = new String[1];
            // The default namespace's empty prefix is stored as null.
            namespacePrefixes[lastNamespace] = (p.length() == 0 ? null : p);
            namespaceURIs[lastNamespace] = nsds.getURI(0);
            lastNamespace = 1;
            return;
        }

        // Arrays only grow: after an element with 1 declaration, one with 3 allocates 3, and a
        // later one with 2 reuses them.
        if (namespacePrefixes == null || length > namespacePrefixes.length) {
            // if first for this element, or this element has more
            // namespace declarations than the previous element.
            namespacePrefixes = new String[length];
            namespaceURIs = new String[length];
        }

        for (int i = 0; i < length; i++) {
            String p = nsds.getPrefix(i);
            // Declarations of the "xml" prefix are skipped, so lastNamespace can end below length.
            if (p.equals("xml")) {
                continue;
            }
            namespacePrefixes[lastNamespace] = (p.length() == 0 ? null : p);
            namespaceURIs[lastNamespace] = nsds.getURI(i);
            lastNamespace++;
        }
    }


}
