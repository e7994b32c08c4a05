package com.qualabex.xquery.saxon.exttree;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.AxisIteratorImpl;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.EmptyIterator;
import com.qualabex.xquery.saxon.om.FastStringBuffer;
import com.qualabex.xquery.saxon.om.FingerprintedNode;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NamespaceIterator;
import com.qualabex.xquery.saxon.om.Navigator;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.pattern.AnyNodeTest;
import com.qualabex.xquery.saxon.pattern.NodeTest;
import com.qualabex.xquery.saxon.tinytree.TinyNodeImpl;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.Value;

/**
 * A node of an {@link ExtTree}: any kind of node except a namespace node. Name, content and
 * navigation come from the node at the same place in the underlying TinyTree; every node reached
 * by navigation is again an ext node of the same tree.
 * <p>
 * A node may carry an external node id, given to the {@link ExtBuilder} with its event. Two nodes
 * of the same kind whose ids are equal are the same node, even when they were built into different
 * trees; nodes in different top-level trees are put in document order by their ids.
 */
public class ExtNodeImpl implements NodeInfo, FingerprintedNode {

    final ExtTree tree;
    final TinyNodeImpl node;

    ExtNodeImpl(ExtTree tree, TinyNodeImpl node) {
        this.tree = tree;
        this.node = node;
    }

    /**
     * @return the external node id given to the builder with this node, or null if it got none.
     */
    public Comparable getExternalNodeId() {
        return node.getNodeKind() == Type.ATTRIBUTE ?
                tree.getAttributeId(node.getNodeNumber()) :
                tree.getNodeId(node.getNodeNumber());
    }

    public int getNodeKind() {
        return node.getNodeKind();
    }

    /**
     * The same node is either the same place in the same tree, or a node of the same kind with an
     * equal external id.
     */
    public boolean isSameNodeInfo(NodeInfo other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExtNodeImpl)) {
            return false;
        }
        ExtNodeImpl o = (ExtNodeImpl)other;
        if (o.tree == tree && node.isSameNodeInfo(o.node)) {
            return true;
        }
        if (getNodeKind() != o.getNodeKind()) {
            return false;
        }
        Comparable id = getExternalNodeId();
        Comparable otherId = o.getExternalNodeId();
        return id != null && otherId != null && id.compareTo(otherId) == 0;
    }

    public boolean equals(Object other) {
        return other instanceof NodeInfo && isSameNodeInfo((NodeInfo)other);
    }

    /**
     * External ids offer no hash code that follows their equality, so a node with an id hashes by
     * its kind only.
     */
    public int hashCode() {
        if (getExternalNodeId() != null) {
            return getNodeKind();
        }
        return (tree.getTreeNumber() << 20) ^ node.getNodeNumber() ^ (getNodeKind() << 14);
    }

    public String getSystemId() {
        return node.getSystemId();
    }

    public void setSystemId(String systemId) {
        node.setSystemId(systemId);
    }

    public String getBaseURI() {
        return node.getBaseURI();
    }

    public int getLineNumber() {
        return node.getLineNumber();
    }

    public int getColumnNumber() {
        return node.getColumnNumber();
    }

    /**
     * Within one top-level tree the order is the order of the tree. Otherwise the external ids
     * decide; without them, the tree built first comes first.
     */
    public int compareOrder(NodeInfo other) {
        if (!(other instanceof ExtNodeImpl)) {
            // a namespace node, which knows its place relative to its element
            return 0 - other.compareOrder(this);
        }
        ExtNodeImpl o = (ExtNodeImpl)other;
        if (isSameNodeInfo(o)) {
            return 0;
        }
        if (o.tree == tree && getRootNumber() == o.getRootNumber()) {
            return node.compareOrder(o.node);
        }
        Comparable id = getExternalNodeId();
        Comparable otherId = o.getExternalNodeId();
        if (id != null && otherId != null) {
            int c = id.compareTo(otherId);
            if (c != 0) {
                return c < 0 ? -1 : +1;
            }
        }
        if (o.tree != tree) {
            return tree.getTreeNumber() < o.tree.getTreeNumber() ? -1 : +1;
        }
        return node.compareOrder(o.node);
    }

    /**
     * @return the node number of the top-level node (document or element) above this node.
     */
    private int getRootNumber() {
        return ((TinyNodeImpl)node.getRoot()).getNodeNumber();
    }

    public String getStringValue() {
        return node.getStringValue();
    }

    public CharSequence getStringValueCS() {
        return node.getStringValueCS();
    }

    public SequenceIterator getTypedValue() throws XPathException {
        return node.getTypedValue();
    }

    public Value atomize() throws XPathException {
        return node.atomize();
    }

    public int getNameCode() {
        return node.getNameCode();
    }

    public int getFingerprint() {
        return node.getFingerprint();
    }

    public String getLocalPart() {
        return node.getLocalPart();
    }

    public String getURI() {
        return node.getURI();
    }

    public String getDisplayName() {
        return node.getDisplayName();
    }

    public String getPrefix() {
        return node.getPrefix();
    }

    public Configuration getConfiguration() {
        return node.getConfiguration();
    }

    public NamePool getNamePool() {
        return node.getNamePool();
    }

    public int getTypeAnnotation() {
        return node.getTypeAnnotation();
    }

    public NodeInfo getParent() {
        NodeInfo parent = node.getParent();
        return parent == null ? null : tree.wrap(parent);
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        switch (axisNumber) {
            case Axis.NAMESPACE:
                if (getNodeKind() != Type.ELEMENT) {
                    return EmptyIterator.getInstance();
                }
                return NamespaceIterator.makeIterator(this, nodeTest);

            case Axis.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);

            case Axis.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            default:
                AxisIterator base = node.iterateAxis(axisNumber, nodeTest);
                if (base instanceof EmptyIterator) {
                    return base;
                }
                return new ExtAxisIterator(tree, base);
        }
    }

    public String getAttributeValue(int fingerprint) {
        return node.getAttributeValue(fingerprint);
    }

    public NodeInfo getRoot() {
        return tree.wrap(node.getRoot());
    }

    public DocumentInfo getDocumentRoot() {
        DocumentInfo doc = node.getDocumentRoot();
        return doc == null ? null : (DocumentInfo)tree.wrap(doc);
    }

    public boolean hasChildNodes() {
        return node.hasChildNodes();
    }

    /**
     * A node with an external id gets "x", a letter for the kind and the id's string form, so the
     * same node in another tree gets the same id. Otherwise the id names the tree and the node's
     * place in it: "x", the tree number, a letter for the kind and the node (or attribute) number.
     */
    public void generateId(FastStringBuffer buffer) {
        buffer.append("x");
        Comparable id = getExternalNodeId();
        if (id != null) {
            buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
            buffer.append(id.toString());
            return;
        }
        buffer.append(Integer.toString(tree.getTreeNumber()));
        buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
        buffer.append(Integer.toString(node.getNodeNumber()));
    }

    public int getDocumentNumber() {
        return tree.getDocumentNumber();
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        node.copy(out, whichNamespaces, copyAnnotations, locationId);
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return node.getDeclaredNamespaces(buffer);
    }

    public boolean isId() {
        return node.isId();
    }

    public boolean isIdref() {
        return node.isIdref();
    }

    public boolean isNilled() {
        return node.isNilled();
    }

    /**
     * Returns the nodes of an axis of the tiny tree as the ext nodes of the same places.
     */
    private static final class ExtAxisIterator extends AxisIteratorImpl {

        private final ExtTree tree;
        private final AxisIterator base;

        ExtAxisIterator(ExtTree tree, AxisIterator base) {
            this.tree = tree;
            this.base = base;
        }

        public Item next() {
            NodeInfo next = (NodeInfo)base.next();
            if (next == null) {
                current = null;
                position = -1;
                return null;
            }
            current = tree.wrap(next);
            position++;
            return current;
        }

        public SequenceIterator getAnother() {
            return new ExtAxisIterator(tree, (AxisIterator)base.getAnother());
        }
    }
}
