package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.exttree.ExtBuilder;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

/**
 * Object model factory which produces Saxon trees using an {@link ExtBuilder}.
 */
public class ExtObjectModelFactory extends ObjectModelFactory {
	/**
	 * Null until startNewBuilder runs and again after close; hasBuilder reports this, and the
	 * event methods expect a builder to exist.
	 */
	private ExtBuilder builder;
	
	private final Comparable treeId;
	private final VarNameGenerator nodeIdGenerator;
	
	/**
	 * Creates a new factory.
	 * @param maxNrOfObjects maximum number of Saxon trees to create.
	 * @param controller Saxon configuration context.
	 * @param treeId the ID of the tree. This is used to create orphan
	 *  identities for the nodes in the tree.
	 * @param nodeIdGenerator generator for node id prefixes. This is
	 *  used to create orphan identities when calling
	 *  {@link #createXQueryStreamReaderToSaxon(boolean) createXQueryStreamReaderToSaxon(true)}.
	 */
	public ExtObjectModelFactory(int                maxNrOfObjects,
							  	 Controller         controller,
							  	 Comparable  		treeId,
							  	 VarNameGenerator   nodeIdGenerator) {
		super(maxNrOfObjects, controller);
		assert treeId != null;
		this.treeId = treeId;
		assert nodeIdGenerator != null;
		this.nodeIdGenerator = nodeIdGenerator;
	}

	@Override
	public void startElement(String prefix, String uri, String localName, int typeCode, Comparable identity) throws XQueryException {
		// Every node in this tree model carries an identity, unlike LinkedTreeModelFactory, which
		// requires null.
		assert identity != null;
		// The superclass sees the element before the builder does; endElement reverses this, so
		// both stay properly nested.
		super.startElement(prefix, uri, localName, typeCode, identity);
		// TODO Pass location information
		builder.startElement(allocate(prefix, uri, localName), typeCode, /*location*/0, /*properties*/0, identity);
	}

	@Override
	public void endElement() throws XQueryException {
		// Closes the element in the builder before the superclass bookkeeping, mirroring
		// startElement.
		builder.endElement();
		super.endElement();
	}
	
	@Override
	public NodeInfo getCurrentRoot() {
		return builder.getCurrentRoot();
	}

	/**
	 * @return the current node number of the tree being built.
	 */
	public int getCurrentNodeNr() {
		return builder.getCurrentNodeNr();
	}
	
	/**
	 * Returns the node for the specified node number in the current tree.
	 */
	public NodeInfo getNode(int nodeNr) {
		// Looks up the tree of the current builder only; node numbers from an earlier builder do
		// not apply here.
		return builder.getTree().getNode(nodeNr);
	}
	
	@Override
	public void namespace(String nsPrefix, String nsURI) throws XQueryException {
		builder.namespace(builder.getConfiguration().getNamePool().allocateNamespaceCode(nsPrefix, nsURI), /*properties*/0);
	}

	@Override
	public void attribute(String prefix, String uri, String localName, int typeCode, String value, Comparable identity) throws XQueryException {
		assert identity != null;
		// TODO Pass location information
		builder.attribute(allocate(prefix, uri, localName), typeCode, value, /*location*/0, /*properties*/0, identity);
	}

	@Override
	public void characters(CharSequence chars, Comparable identity) throws XQueryException {
		assert identity != null;
		// TODO Pass location information
		builder.characters(chars, /*location*/0, /*properties*/0, identity);
	}

	@Override
	public void startDocument(Comparable identity) throws XQueryException {
		assert identity != null;
		super.startDocument(identity);
		builder.startDocument(/*properties*/0, identity);
	}

	@Override
	public void endDocument() throws XQueryException {
		builder.endDocument();
		super.endDocument();
	}

	@Override
	public void comment(String chars, Comparable identity) throws XQueryException {
		assert identity != null;
		// TODO Pass location information
		builder.comment(chars, /*location*/0, /*properties*/0, identity);
	}

	@Override
	public void processingInstruction(String target, CharSequence data, Comparable identity) throws XQueryException {
		assert identity != null;
		// TODO Pass location information
		builder.processingInstruction(target, data, /*location*/0, /*properties*/0, identity);
	}

	@Override
	public void close() throws XQueryException {
		// The builder is dropped without calling its close, so hasBuilder reports false
		// afterwards.
		builder = null;
		super.close();
	}

	@Override
	protected boolean hasBuilder() throws XQueryException {
		return builder != null;
	}

	/**
	 * Shared by every builder this class creates; changing an entry affects all factories.
	 */
	static final int builderParameters[] = {1000, 100, 20, 4000};
	
	@Override
	protected void startNewBuilder() throws XQueryException {
		// Close the old builder
		if (builder != null) {
			// The previous builder is closed before the field is replaced.
			builder.close();
		}

		final PipelineConfiguration plc = new PipelineConfiguration();
		plc.setController(controller);
		plc.setConfiguration(controller.getConfiguration());
		// Locator and systemId are applied only when set, and only to the builder being started
		// here; this class does not push later changes into an existing builder.
		if (locator != null) {
			plc.setLocationProvider(locator);
		}
		builder = new ExtBuilder();
		builder.setPipelineConfiguration(plc);
		if (systemId != null) {
			builder.setSystemId (systemId);
		}
		builder.setSizeParameters(builderParameters);
		// The builder is fully configured before open, and opened before the superclass
		// bookkeeping runs.
		builder.open();
		super.startNewBuilder();
	}

	@Override
	public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon() {
		return new XQueryStreamReaderToExtTree(this, treeId, nodeIdGenerator);
	}

	@Override
	public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon(boolean createOrphanIdentites) {
		return new XQueryStreamReaderToExtTree(this, createOrphanIdentites, treeId, nodeIdGenerator);
	}	
}
