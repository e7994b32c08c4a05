package com.qualabex.xquery.saxon.exttree;

import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tinytree.TinyBuilder;
import com.qualabex.xquery.saxon.trans.XPathException;

/**
 * Builds an {@link ExtTree} from a stream of events. Each node event may carry the external id of
 * the node; the plain Receiver events give nodes without an id. Like a TinyBuilder it builds any
 * number of top-level documents and elements into one tree, and the tree can be read while it is
 * still being built.
 */
public class ExtBuilder extends Builder {

    /**
     * Builds the structure and content; this builder adds the ids beside them.
     */
    private final TinyBuilder builder = new TinyBuilder();
    private int[] sizeParameters;
    private ExtTree tree;

    public ExtBuilder() {
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        builder.setPipelineConfiguration(pipe);
    }

    public void setSystemId(String systemId) {
        super.setSystemId(systemId);
        builder.setSystemId(systemId);
    }

    /**
     * Set the size parameters for the tree
     * @param params an array of four integers giving the expected number of non-attribute nodes, the
     * expected number of attributes, the expected number of namespace declarations, and the expected
     * total length of character data
     */
    public void setSizeParameters(int[] params) {
        sizeParameters = params;
        builder.setSizeParameters(params);
    }

    /**
     * @return the tree being built; null before open.
     */
    public ExtTree getTree() {
        return tree;
    }

    /**
     * Get the node number of the node most recently written to the tree. After an attribute or
     * namespace this is the owning element.
     * @return the node number within the tree, or -1 if nothing has been written yet
     */
    public int getCurrentNodeNr() {
        return builder.getCurrentNodeNr();
    }

    /**
     * @return the most recent top-level node (document or element), or null if there is none yet.
     */
    public NodeInfo getCurrentRoot() {
        NodeInfo root = builder.getCurrentRoot();
        if (root == null) {
            return null;
        }
        if (currentRoot == null || ((ExtNodeImpl)currentRoot).node != root) {
            currentRoot = tree.wrap(root);
        }
        return currentRoot;
    }

    public void open() throws XPathException {
        builder.open();
        if (tree == null) {
            tree = new ExtTree(builder.getTree(), sizeParameters);
        }
        super.open();
    }

    public void close() throws XPathException {
        builder.close();
        super.close();
    }

    public void startDocument(int properties) throws XPathException {
        startDocument(properties, null);
    }

    /**
     * Start a document node with the given external id. Nested document nodes are ignored, as by
     * the TinyBuilder.
     */
    public void startDocument(int properties, Comparable nodeId) throws XPathException {
        int nodes = builder.getTree().getNumberOfNodes();
        builder.startDocument(properties);
        setNodeId(nodes, nodeId);
    }

    public void endDocument() throws XPathException {
        builder.endDocument();
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        builder.setUnparsedEntity(name, systemID, publicID);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        startElement(nameCode, typeCode, locationId, properties, null);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties, Comparable nodeId)
            throws XPathException {
        int nodes = builder.getTree().getNumberOfNodes();
        builder.startElement(nameCode, typeCode, locationId, properties);
        setNodeId(nodes, nodeId);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        builder.namespace(namespaceCode, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        attribute(nameCode, typeCode, value, locationId, properties, null);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties,
                          Comparable nodeId) throws XPathException {
        builder.attribute(nameCode, typeCode, value, locationId, properties);
        tree.setAttributeId(builder.getTree().getNumberOfAttributes() - 1, nodeId);
    }

    public void startContent() throws XPathException {
        builder.startContent();
    }

    public void endElement() throws XPathException {
        builder.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        characters(chars, locationId, properties, null);
    }

    /**
     * Text that continues the preceding text node is added to that node, which keeps its own id;
     * empty text makes no node.
     */
    public void characters(CharSequence chars, int locationId, int properties, Comparable nodeId)
            throws XPathException {
        int nodes = builder.getTree().getNumberOfNodes();
        builder.characters(chars, locationId, properties);
        setNodeId(nodes, nodeId);
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        processingInstruction(name, data, locationId, properties, null);
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties,
                                      Comparable nodeId) throws XPathException {
        int nodes = builder.getTree().getNumberOfNodes();
        builder.processingInstruction(name, data, locationId, properties);
        setNodeId(nodes, nodeId);
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        comment(content, locationId, properties, null);
    }

    public void comment(CharSequence content, int locationId, int properties, Comparable nodeId)
            throws XPathException {
        int nodes = builder.getTree().getNumberOfNodes();
        builder.comment(content, locationId, properties);
        setNodeId(nodes, nodeId);
    }

    /**
     * Gives the id to the node the last event added, if it added one (after a parent pointer, if
     * the TinyBuilder put one in before it).
     * @param nodesBefore the number of nodes in the tree before the event
     */
    private void setNodeId(int nodesBefore, Comparable nodeId) {
        int nodes = builder.getTree().getNumberOfNodes();
        if (nodes > nodesBefore) {
            tree.setNodeId(nodes - 1, nodeId);
        }
    }
}
