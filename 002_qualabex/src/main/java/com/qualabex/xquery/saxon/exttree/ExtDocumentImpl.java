/*
 * Wraps a document node of the underlying TinyTree: ID lookups go to the tiny document and the
 * found element is wrapped in the same ext tree, while unparsed-entity queries pass straight
 * through.
 */
package com.qualabex.xquery.saxon.exttree;

import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tinytree.TinyNodeImpl;

import java.util.Iterator;

/**
 * A document node of an {@link ExtTree}. The tree hands out one object per document node.
 */
public final class ExtDocumentImpl extends ExtNodeImpl implements DocumentInfo {

    /**
     * Create through ExtTree.wrap, which caches the object, so that each document node keeps one
     * wrapper.
     */
    ExtDocumentImpl(ExtTree tree, TinyNodeImpl document) {
        super(tree, document);
    }

    public NodeInfo selectID(String id) {
        NodeInfo element = ((DocumentInfo)node).selectID(id);
        // Null stays null; a found element is wrapped so that its external id and document order
        // come from this ext tree.
        return element == null ? null : tree.wrap(element);
    }

    public Iterator getUnparsedEntityNames() {
        return ((DocumentInfo)node).getUnparsedEntityNames();
    }

    public String[] getUnparsedEntity(String name) {
        return ((DocumentInfo)node).getUnparsedEntity(name);
    }
}
