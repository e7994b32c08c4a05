/*
 * Presents a Saxon item, walked by the inherited Saxon reader, as an SXQueryStreamReader for the
 * stream plan. Each event changes currentDepth by the LevelModifier of its event type. Since the
 * source is already a tree, materialization returns the current node from the tiny-tree walker,
 * the orphan node or the item itself. init must run before use; the doInit flag lets a subclass
 * run it later. ComparableNodeInfo gives node ids ordered by Saxon document order.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tinytree.TinyNodeImpl;
import com.qualabex.xquery.saxon.tinytree.TinyTreeWalker;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.util.XQueryException;

class SaxonToSXQueryStreamReader extends SaxonToXQueryStreamReader implements SXQueryStreamReader, MaterializingSXQueryStreamReader {
    MaterializingContext materializingContext;
    private TinyTreeWalker tinyTreeWalker;
    protected int currentDepth;


    public SaxonToSXQueryStreamReader(MaterializingContext materializingContext, Item item) throws XQueryException {
        this(materializingContext, item, true);
    }

    protected SaxonToSXQueryStreamReader(MaterializingContext materializingContext, Item item, boolean doInit) throws XQueryException {
        super(item);
        assert materializingContext != null;
        this.materializingContext = materializingContext;
        if (doInit)
            init();
    }

    protected void init() throws XQueryException {
        currentDepth = 0;
        // treeWalker is read only after the first next(). The assertion requires exactly one of
        // walker and orphan, or else a current item.
        next();
        tinyTreeWalker = (TinyTreeWalker) treeWalker;
        assert (tinyTreeWalker != null ^ currentOrphan != null) || currentItem != null;
    }

    public boolean supportsSkipElement() {
        return true;
    }

    /**
     * The walk leaves the element on its end event, one level up, as any other end event does.
     */
    public void skipElement() throws XQueryException {
        super.skipElement();
        currentDepth--;
    }

    /**
     * The names of the levels from startDepth to depth, the depths a reader of this walk gives them,
     * open around the current node, at the indexes a document reader's name stack has them.
     */
    TripleStack getOpenLevelNames(int startDepth, int depth) {
        // Indexes 0 to depth-1 are first filled with null triples, so levels below startDepth-1
        // stay null.
        TripleStack names = new TripleStack();
        for (int ix = 0; ix < depth; ix++)
            names.push(null, null, null);
        NodeInfo node = (NodeInfo) getCurrentMaterializedEventAsItem();
        // When the current event does not open a level (LevelModifier not positive), its parent is
        // the innermost open level. Each loop step up then fills one index; e.g. startDepth 1 and
        // depth 3 fill indexes 2, 1 and 0 from the node, its parent and its grandparent.
        if (LevelModifier[eventType] <= 0)
            node = node.getParent();
        for (int ix = depth - 1; ix >= startDepth - 1; ix--, node = node.getParent()) {
            // A document node has no local name and gets null at its index.
            names.localName[ix] = node.getNodeKind() == Type.DOCUMENT ? null : node.getLocalPart();
            names.prefix[ix] = node.getPrefix();
            names.uri[ix] = node.getURI();
        }
        return names;
    }

    public Comparable getNodeId() {
        // Picks the walker's current node, else the current item, else the orphan, and wraps it so
        // ids compare in document order.
        return new ComparableNodeInfo(tinyTreeWalker != null ? (NodeInfo) tinyTreeWalker.currentAsItem() :
                currentItem != null ? (NodeInfo) currentItem : currentOrphan);
    }

    protected int _next() throws XQueryException {
        super._next();
        // Every event, start or end, adjusts currentDepth by its LevelModifier.
        currentDepth += SXQueryStreamReader.LevelModifier[eventType];
        return eventType;
    }

    protected void _close() throws XQueryException {
        tinyTreeWalker = null;
        materializingContext = null;
        super._close();
    }

    public boolean isStreamingSubview() {
        return true;
    }

    public boolean isDepthCorrecting() {
        return false;
    }

    public int getCurrentDepth() {
        return currentDepth;
    }

    public boolean isMaterializing() {
        return true;
    }

    public Item startMaterialization(boolean materializeOnNext, MaterializingSXQueryStreamReader.NamespaceContext namespaceContext) throws XQueryException {
        // Only element and processing-instruction events carry name codes that may need interning
        // into the materializing context. The node returned is the one already in the tree.
        if (materializingContext.needNamecodeInterning) {
            switch (eventType) {
                case 1: // element
                case 3: // processing instruction
                    materializingContext.processNamecodeInterning(this, eventType);
                    break;
            }
        }
        return tinyTreeWalker != null ? tinyTreeWalker.currentAsItem() :
                currentOrphan != null ? (Item) currentOrphan : currentItem;
    }

    public void materializeCurrentEvent() throws XQueryException { /* nop for tinyTreeWalker */ }

    public int getCurrentMaterializedEventAsNodeNumber() {
        assert currentItem instanceof TinyNodeImpl;
        return tinyTreeWalker.currentAsNodeNumber();
    }

    public Item getCurrentMaterializedEventAsItem() {
        return tinyTreeWalker != null ? tinyTreeWalker.currentAsItem() :
                currentOrphan != null ? (Item) currentOrphan : currentItem;
    }

    public void preserveNamespaces() throws XQueryException {
    }

    public void endMaterialization(boolean partial) throws XQueryException {
    }

    public boolean isPartiallyMaterialized() {
        return false;
    }

    private static class ComparableNodeInfo implements Comparable {
        protected final NodeInfo node;

        ComparableNodeInfo(NodeInfo node) {
            assert node != null;
            this.node = node;
        }

        /**
         * The same object compares as 0. Another ComparableNodeInfo is ordered by Saxon's
         * compareOrder, and any other object gives -1.
         */
        public int compareTo(Object other) {
            if (this == other) return 0;
            if (other instanceof ComparableNodeInfo)
                return node.compareOrder(((ComparableNodeInfo) other).node);
            else
                return -1;
        }
    }
}
