/*
 * Builds a Saxon linked tree by forwarding each tree event to a Saxon Builder, with the superclass
 * object limit set to one. Element starts are held open: after startElement, attributes and
 * namespaces still attach to that element until the first child, text, comment, instruction or
 * endElement sends startContent. Every event method dereferences builder, so startNewBuilder must
 * have run first; close only drops the reference. Each method that takes an identity asserts that
 * it is null.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tree.DocumentImpl;
import com.qualabex.xquery.saxon.tree.NodeImpl;
import com.qualabex.xquery.util.XQueryException;

/**
 * Object model factory which produces Saxon linked trees.
 */
public class LinkedTreeModelFactory extends ObjectModelFactory {
    private Builder builder;
    /**
     * True between builder.startElement and its startContent, while the open element can still
     * take attributes and namespaces.
     */
    private boolean needContentStart = false;

    private void checkContentStart() throws XQueryException {
        if (needContentStart) {
            builder.startContent();
            needContentStart = false;
        }
    }

	/**
	 * Creates a new factory.
	 */
	public LinkedTreeModelFactory() {
		super(1 /*only one tree*/,
			  new Controller(MakeConfiguration(false)));
	}
	
	/**
	 * Creates a new factory.
	 * @param controller Saxon configuration context.
	 */
	public LinkedTreeModelFactory(Controller controller) {
		super(1 /*only one tree*/, controller);
	}
    
    @Override
    public void startElement(String prefix, String uri, String localName, int typeCode, Comparable identity) throws XQueryException {
        assert identity == null;
       	super.startElement(prefix, uri, localName, typeCode, identity);
        // Completes the parent's start before the child opens; for <a x='1'><b/></a>, the call for
        // b first sends startContent for a, then leaves b pending.
        checkContentStart();
        needContentStart = true;
        builder.startElement(allocate(prefix, uri, localName), typeCode, /*location*/0, /*properties*/0);
    }

    @Override
    public void endElement() throws XQueryException {
    	// An element with no children still gets its startContent before it ends.
    	checkContentStart();
    	builder.endElement();
		super.endElement();
    }
    
    @Override
    public NodeInfo getCurrentRoot() {
    	NodeInfo nodeInfo = builder.getCurrentRoot();
    	// When isDocument is false and the builder root is a DocumentImpl, the document element is
    	// returned instead of that document node.
    	if (isDocument()) {
    		// As one would expect: return document
    		return nodeInfo;
    	} else {
    		// Otherwise return the document element
			if (nodeInfo instanceof DocumentImpl) {
				nodeInfo = ((DocumentImpl)nodeInfo).getDocumentElement();
			}
	    	return nodeInfo;
    	}
    }
    
    @Override
    public void namespace(String nsPrefix, String nsURI) throws XQueryException {
        // No checkContentStart here, because namespaces, like attributes, belong to the element
        // whose content has not started.
        builder.namespace(builder.getConfiguration().getNamePool().allocateNamespaceCode(nsPrefix, nsURI), /*properties*/0);
    }

    @Override
    public void attribute(String prefix, String uri, String localName, int typeCode, String value, Comparable identity) throws XQueryException {
    	assert identity == null;
        builder.attribute(allocate(prefix, uri, localName), typeCode, value, /*location*/0, /*properties*/0);
    }

    @Override
    public void characters(CharSequence chars, Comparable identity) throws XQueryException {
        checkContentStart();
    	assert identity == null;
        builder.characters(chars, /*location*/0, /*properties*/0);
    }

    @Override
    public void startDocument(Comparable identity) throws XQueryException {
    	assert identity == null;
    	super.startDocument(identity);
        builder.startDocument(/*properties*/0);
    }

    @Override
    public void endDocument() throws XQueryException {
        builder.endDocument();
		super.endDocument();
    }
    
    @Override
    public void comment(String chars, Comparable identity) throws XQueryException {
        checkContentStart();
    	assert identity == null;
        builder.comment(chars, /*location*/0, /*properties*/0);
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Comparable identity) throws XQueryException {
        checkContentStart();
    	assert identity == null;
        builder.processingInstruction(target, data, /*location*/0, /*properties*/0);
    }

    @Override
	public void close() throws XQueryException {
    	// The builder is not closed here; builder.close is called only when startNewBuilder
    	// replaces it.
    	builder = null;
		super.close();
	}
    
	@Override
	protected boolean hasBuilder() throws XQueryException {
		return builder != null;
	}

	@Override
    protected void startNewBuilder() throws XQueryException {
    	int documentNumber = -1;
    	long sequenceNrOffset = -1;
    	long sequenceAttrNrOffset = -1;
		// Close the old builder
    	if (builder != null) {
    		NodeInfo nodeInfo = builder.getCurrentRoot();
    		NodeImpl nodeImpl = (NodeImpl) nodeInfo;
    		builder.close();
    	}
    	// Make a new builder
        builder = makeBuilder(false);
    	
		// systemId and locator are copied from the factory fields, so values set before this
		// builder existed still reach it.
		if (systemId != null) {
        	builder.setSystemId(systemId);
		}
		if (locator != null) {
			builder.getPipelineConfiguration().setLocationProvider(locator);
		}
    	builder.open();
        super.startNewBuilder();
	}

	@Override
	public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon() {
		return new XQueryStreamReaderToLinkedTree(this);
	}

	@Override
	public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon(boolean createOrphanIdentites) {
		return new XQueryStreamReaderToLinkedTree(this, createOrphanIdentites);
	}

	@Override
	public void setLocationProvider(LocationProvider locator) {
		super.setLocationProvider(locator);
		// A live builder is updated too, since startNewBuilder copies these values only when it
		// creates one.
		if (builder != null) {
			builder.getPipelineConfiguration().setLocationProvider(locator);
		}
	}

	@Override
	public void setSystemId(String systemId) {
		super.setSystemId(systemId);
		if (builder != null) {
			builder.setSystemId(systemId);
		}
	}
}
