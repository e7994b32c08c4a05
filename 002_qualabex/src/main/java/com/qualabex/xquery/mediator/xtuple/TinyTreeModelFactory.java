/*
 * Builds TinyTree nodes by forwarding object-model events to a TinyBuilder while the base factory
 * keeps its own bookkeeping. startNewBuilder replaces the builder but keeps the document number
 * and continues the node and attribute sequence numbers, so nodes from successive builders keep
 * ordered, distinct numbers. lastEventWasEndElement decides whether getCurrentNodeNr reports the
 * element just closed or the builder's current node. Identity arguments must be null, since these
 * nodes carry none.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tinytree.TinyBuilder;
import com.qualabex.xquery.saxon.tinytree.TinyTree;
import com.qualabex.xquery.util.XQueryException;

public class TinyTreeModelFactory extends ObjectModelFactory {

  public TinyTreeModelFactory(int maxNrOfObjects) {
    // Creates its own controller over a new configuration.
    super(maxNrOfObjects, new Controller(ObjectModelFactory.MakeConfiguration(true)));
  }

  public TinyTreeModelFactory(int maxNrOfObjects, Controller controller) {
    super(maxNrOfObjects, controller);
  }

  public void startElement(String prefix, String uri, String localName, int type, Comparable identity) throws XQueryException {
    assert (identity == null);
    super.startElement(prefix, uri, localName, type, identity);
    builder.startElement(allocate(prefix, uri, localName), type, 0, 0);
    lastEventWasEndElement = false;
  }

  public void endElement() throws XQueryException {
    builder.endElement();
    super.endElement();
    lastEventWasEndElement = true;
  }

  public NodeInfo getCurrentRoot() {
    return builder.getCurrentRoot();
  }

  public int getCurrentNodeNr() {
    // After endElement the builder's current node is no longer the closed element, so the last
    // completed element's number is reported; after any other event the builder's current node is
    // reported.
    return lastEventWasEndElement ? builder.getLastCompletedElementNodeNr() : builder.getCurrentNodeNr();
  }

  public NodeInfo getNode(int nodeNr) {
    return builder.getTree().getNode(nodeNr);
  }

  public com.qualabex.xquery.saxon.tinytree.TinyTree getTree() {
    return builder.getTree();
  }

  public void namespace(String prefix, String uri) throws XQueryException {
    // The namespace code comes from the name pool of the builder's own configuration.
    builder.namespace(builder.getConfiguration().getNamePool().allocateNamespaceCode(prefix, uri), 0);
  }

  public void attribute(String prefix, String uri, String AttrLocalName, int type, String value, Comparable identity) throws XQueryException {
    assert (identity == null);
    builder.attribute(allocate(prefix, uri, AttrLocalName), type, value, 0, 0);
  }

  public void characters(CharSequence text, Comparable identity) throws XQueryException {
    assert (identity == null);
    builder.characters(text, 0, 0);
    lastEventWasEndElement = false;
  }

  public void startDocument(Comparable identity) throws XQueryException {
    assert (identity == null);
    super.startDocument(identity);
    builder.startDocument(0);
    lastEventWasEndElement = false;
  }

  public void endDocument() throws XQueryException {
    builder.endDocument();
    super.endDocument();
    lastEventWasEndElement = false;
  }

  public void comment(String text, Comparable identity) throws XQueryException {
    assert (identity == null);
    builder.comment(text, 0, 0);
    lastEventWasEndElement = false;
  }

  public void processingInstruction(String piTarget, CharSequence piData, Comparable identity) throws XQueryException {
    assert (identity == null);
    builder.processingInstruction(piTarget, piData, 0, 0);
    lastEventWasEndElement = false;
  }

  public void close() throws XQueryException {
    // Dropping the builder makes hasBuilder return false after close.
    builder = null;
    super.close();
  }

  private TinyBuilder builder;
  private boolean lastEventWasEndElement; // keep track of if last event was an end element or not

  protected boolean hasBuilder() throws XQueryException {
    return builder != null;
  }

  /**
   * Sizing hints handed to each new builder through setSizeParameters.
   */
  final static int[] builderParameters = { 200, // expected number of nodes
    100, // expected number of attributes
    20, // expected number of namespace declarations
    1000  // expected average size of character content

  };

  protected void startNewBuilder() throws XQueryException {
    // -1 marks that there was no previous builder whose numbering needs continuing.
    int documentNumber = -1;
    long sequenceNrOffset = -1;
    long sequenceAttrNrOffset = -1;

    // Capture the document number and sequence offset from the currently
    // active builder.
    if (builder != null) {
      TinyTree tree = builder.getTree();
      documentNumber = tree.getDocumentNumber();
      // Continues the numbering: a previous tree with offset 0 and 200 nodes makes the new tree
      // start at 200, and attributes continue the same way.
      sequenceNrOffset = tree.getSequenceNrOffset() + tree.getNumberOfNodes();
      sequenceAttrNrOffset = tree.getSequenceAttrNrOffset() + tree.getNumberOfAttributes();
      // Closed only after its counts are read, since those counts come from its tree.
      builder.close();
    }

    // Start a fresh builder.
    builder = (TinyBuilder) makeBuilder(true);
    // Reapplies the system id and locator stored earlier so that they carry over to every new
    // builder.
    if (systemId != null) {
      builder.setSystemId(systemId);
    }
    if (locator != null) {
      builder.getPipelineConfiguration().setLocationProvider(locator);
    }

    // Set size parameters.
    builder.setSizeParameters(builderParameters);

    builder.open();
    // Only a builder that follows an earlier one joins its document and numbering.
    if (documentNumber != -1) {
      builder.getTree().setDocumentOffset(documentNumber, sequenceNrOffset, sequenceAttrNrOffset);
    }
    super.startNewBuilder();
  }

  public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon() {
    return new XQueryStreamReaderToTinyTree(this);
  }

  public XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon(boolean createOrphans) {
    return new XQueryStreamReaderToTinyTree(this, createOrphans);
  }

  public void setLocationProvider(LocationProvider locator) {
    super.setLocationProvider(locator);
    // Stored in the base class for future builders and applied to the live builder, if one exists.
    if (builder != null) {
      builder.getPipelineConfiguration().setLocationProvider(locator);
    }
  }

  public void setSystemId(String systemId) {
    super.setSystemId(systemId);
    if (builder != null) {
      builder.setSystemId(systemId);
    }
  }

}
