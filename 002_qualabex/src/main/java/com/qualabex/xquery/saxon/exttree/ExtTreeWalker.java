package com.qualabex.xquery.saxon.exttree;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.tinytree.TinyTreeWalker;

/**
 * Returns the pull events of an ext node and its descendants (with their attributes and
 * namespaces), read straight from the arrays of the underlying TinyTree.
 */
public class ExtTreeWalker extends TinyTreeWalker {

    private final ExtTree tree;

    /**
     * @param startNode a document, element, text, comment or processing-instruction node.
     * @throws IllegalArgumentException if the start node is an attribute.
     */
    public ExtTreeWalker(ExtNodeImpl startNode) {
        super(startNode.node);
        tree = startNode.tree;
    }

    /**
     * Get the node that the current event belongs to (for an end event, the node that ends)
     * @return the current node, as a node of the ext tree
     */
    public Item currentAsItem() {
        return tree.getNode(currentAsNodeNumber());
    }
}
