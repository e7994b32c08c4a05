package com.qualabex.xquery.saxon.exttree;

import com.qualabex.xquery.saxon.om.DocumentNumberAllocator;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tinytree.TinyNodeImpl;
import com.qualabex.xquery.saxon.tinytree.TinyTree;
import com.qualabex.xquery.saxon.type.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tree built by an {@link ExtBuilder}: a TinyTree holding the structure and content of the
 * nodes, and beside it the external node id of every node, indexed by node number (and by
 * attribute number for attributes). Like a TinyTree it may hold several top-level documents or
 * elements.
 * <p>
 * All ext trees made with one document number allocator (that is, one configuration) report the
 * same document number: they are views of the same external documents, ordered and identified by
 * their external node ids (see {@link ExtNodeImpl#compareOrder}).
 */
public final class ExtTree {

    /**
     * The document number shared by the ext trees of each allocator, created on first use.
     */
    private static final Map documentNumbers = new WeakHashMap();

    /**
     * Counts the ext trees created, so each tree has its own number.
     */
    private static int treeCount = 0;

    private final TinyTree tinyTree;
    private Comparable[] nodeIds;
    private Comparable[] attributeIds;
    private final int documentNumber;
    private final int treeNumber;

    /**
     * The document nodes handed out, one per document node of the tiny tree, so a document node is
     * always represented by the same object.
     */
    private final Map documents = new HashMap(4);

    /**
     * @param tinyTree the tree holding the nodes; its configuration must be set.
     * @param sizeParameters the expected number of nodes and attributes at index 0 and 1, or null.
     */
    ExtTree(TinyTree tinyTree, int[] sizeParameters) {
        this.tinyTree = tinyTree;
        nodeIds = new Comparable[sizeParameters == null ? 1000 : Math.max(sizeParameters[0], 1)];
        attributeIds = new Comparable[sizeParameters == null ? 100 : Math.max(sizeParameters[1], 1)];
        documentNumber = sharedDocumentNumber(tinyTree.getConfiguration().getDocumentNumberAllocator());
        treeNumber = nextTreeNumber();
    }

    private static synchronized int sharedDocumentNumber(DocumentNumberAllocator allocator) {
        Integer nr = (Integer)documentNumbers.get(allocator);
        if (nr == null) {
            nr = new Integer(allocator.allocateDocumentNumber());
            documentNumbers.put(allocator, nr);
        }
        return nr.intValue();
    }

    private static synchronized int nextTreeNumber() {
        return treeCount++;
    }

    /**
     * Returns the node with the given node number (not an attribute number).
     */
    public ExtNodeImpl getNode(int nodeNr) {
        return wrap(tinyTree.getNode(nodeNr));
    }

    /**
     * Returns the ext node for a node of the tiny tree.
     */
    ExtNodeImpl wrap(NodeInfo node) {
        if (node.getNodeKind() == Type.DOCUMENT) {
            ExtDocumentImpl doc = (ExtDocumentImpl)documents.get(node);
            if (doc == null) {
                doc = new ExtDocumentImpl(this, (TinyNodeImpl)node);
                documents.put(node, doc);
            }
            return doc;
        }
        return new ExtNodeImpl(this, (TinyNodeImpl)node);
    }

    TinyTree getTinyTree() {
        return tinyTree;
    }

    void setNodeId(int nodeNr, Comparable nodeId) {
        if (nodeNr >= nodeIds.length) {
            Comparable[] ids = new Comparable[Math.max(nodeIds.length * 2, nodeNr + 1)];
            System.arraycopy(nodeIds, 0, ids, 0, nodeIds.length);
            nodeIds = ids;
        }
        nodeIds[nodeNr] = nodeId;
    }

    void setAttributeId(int attributeNr, Comparable nodeId) {
        if (attributeNr >= attributeIds.length) {
            Comparable[] ids = new Comparable[Math.max(attributeIds.length * 2, attributeNr + 1)];
            System.arraycopy(attributeIds, 0, ids, 0, attributeIds.length);
            attributeIds = ids;
        }
        attributeIds[attributeNr] = nodeId;
    }

    /**
     * @return the external id of a node (not an attribute), or null if it has none.
     */
    Comparable getNodeId(int nodeNr) {
        return nodeNr < nodeIds.length ? nodeIds[nodeNr] : null;
    }

    /**
     * @return the external id of an attribute, or null if it has none.
     */
    Comparable getAttributeId(int attributeNr) {
        return attributeNr < attributeIds.length ? attributeIds[attributeNr] : null;
    }

    int getDocumentNumber() {
        return documentNumber;
    }

    int getTreeNumber() {
        return treeNumber;
    }
}
