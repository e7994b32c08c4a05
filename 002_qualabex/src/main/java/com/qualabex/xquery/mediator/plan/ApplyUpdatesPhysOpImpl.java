/*
 * Runs an update subplan for its side effects, then applies the collected updates, and returns no
 * tuples. execute pushes an empty PUL onto the execution context's PUL stack, drains the child so
 * its update expressions add entries to it, pops it and hands it to the plan to apply. After that,
 * elements whose attributes were touched are checked for duplicate attribute names. When this
 * operator is at the top of a main plan, automatically updated documents are written back by
 * serialize.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.URIResolverImpl;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.algebra.Algebra;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tree.DocumentImpl;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.util.ZipFileWriter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Apply the updates.
 * 
 * Returns no xtuples.
 */
public class ApplyUpdatesPhysOpImpl extends PhysicalOperatorImpl {

    private PhysicalOperator child_; // Evaluate this for updates and throw
    // them
    // away.

    public ApplyUpdatesPhysOpImpl(PhysicalOperator child) {
	this(child, null);
    }

    public ApplyUpdatesPhysOpImpl(PhysicalOperator child, HashSet allowedVariables) {
	super(Quantifier.ZERO_OR_ONE, 1);
	child_ = child;
    }

    public PhysicalOperator getChild() {
	return child_;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
	visitor.visit(this);
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
	    PhysicalOperatorContext operatorContext) throws XQueryException {
	// Put empty PUL on PUL stack
	planContext.getExecutionContext().getPULStack().push(new PUL());

	// The child is opened only after the empty PUL is on the stack, so updates made while
	// evaluating it land in that list.
	PhysicalOperatorContext ctxt = child_.execute(planContext, null);

	// Go through child_ and evaluate for the updates.
	XTuple next = child_.next(planContext, ctxt);
	// Each child tuple's first sequence is iterated to the end and its items are discarded; this
	// forces lazy evaluation so the updates are recorded.
	while (next != null) {

	    // Evaluate for side-effect (i.e. updates) of operator only
	    SequenceUngrouper su = next.getSequenceAtIndex(0).getSequenceUngrouper();
	    while (su.hasNext()) {
		su.next();
	    }
	    next = child_.next(planContext, ctxt);
	}

	// The pop pairs with the push above and yields the list filled during the loop.
	PUL pul = (PUL) planContext.getExecutionContext().getPULStack().pop();

	planContext.getExecutionPlan().updApplyUpdates(planContext, pul);

	// Check for duplicate attribute names (XUDY0021) on the elements
	// whose attributes were changed by the Pending Update List.
	Set allNodesAttributesUpdated = getAllNodesAttributesUpdated(pul);
	// The duplicate-name check runs after the updates are applied, so it sees each element's
	// resulting attributes.
	if (!allNodesAttributesUpdated.isEmpty()) {
	    checkXUDY0021(allNodesAttributesUpdated);
	}

	// Check and see if another serialization is needed.
	// If we are at the top and did automatic updates,
	// then write the updated documents back.
	ExecutionPlanImpl executionPlan = planContext.getExecutionPlan();
	// Write-back happens only in a main plan whose root is this operator, or a fn:put operator
	// with this as its direct child.
	if (executionPlan.getType() == Algebra.TYPE_MAIN
		&& isApplyAutomaticUpdatesNeeded(executionPlan)) {
	    Set allDocumentInfo = planContext.getExecutionContext().getAllDocumentInfo();
	    if (allDocumentInfo != null && !allDocumentInfo.isEmpty()) {
		serialize(planContext, allDocumentInfo);
	    }
	}

	return operatorContext;
    }

    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
	    throws XQueryException {
	// nothing to return!
	return null;
    }

    /**
     * Writes each automatically updated document back to its system ID; zip URIs go into entries
     * of an archive, and others are written to their URL.
     */
    public void serialize(ExecutionPlanContext context, Set allDocumentInfo) throws XQueryException {
	assert allDocumentInfo != null;
	assert !allDocumentInfo.isEmpty();

	Properties props = context.getExecutionContext().getSerializationParameters();
	if (props == null)
	    props = new Properties();

	Map allZipFile = new HashMap();

	// The flag tells the finally block whether every document was written; only then are zip
	// writers closed, otherwise they are abandoned.
	boolean completed = false;
	try {

	for (Iterator it = allDocumentInfo.iterator(); it.hasNext();) {
	    DocumentInfo documentInfo = (DocumentInfo) it.next();

	    // Only DocumentImpl instances carry the auto-update flag, so documents of other types are
	    // always written.
	    if (documentInfo instanceof DocumentImpl
		    && !((DocumentImpl) documentInfo).isAutoUpdated()) {
		// Skip for this document if no automatic updates where made
		continue;
	    }

	    // Only the root is needed
	    NodeInfo root = documentInfo.getRoot();

	    // Create output stream
	    String systemId = documentInfo.getSystemId();
	    if (URIResolverImpl.isZipURI(systemId)) {

		String zipFile = URIResolverImpl.getZipPath(systemId);
		String zipEntry = URIResolverImpl.getZipEntry(systemId);

		// Writers are keyed by archive path, so two documents in the same zip share one writer:
		// the first creates it and the second adds another entry.
		if (allZipFile.containsKey(zipFile)) {

		    ZipFileWriter zipFileWriter = (ZipFileWriter) allZipFile.get(zipFile);
		    OutputStream os = zipFileWriter.writeNextEntry(zipEntry);
		    BuiltInFunctionPhysOpImpl.FnPut.putToOutputStream(root, os, props);
		    
		} else {

		    ZipFileWriter zipFileWriter = new ZipFileWriter(zipFile);
		    allZipFile.put(zipFile, zipFileWriter);

		    OutputStream os = zipFileWriter.writeNextEntry(zipEntry);
		    BuiltInFunctionPhysOpImpl.FnPut.putToOutputStream(root, os, props);
		    
		}

	    } else {
		// Write the document back to its URL
		BuiltInFunctionPhysOpImpl.FnPut.putToUrl(context.getExecutionContext(), root, systemId, props);
	    }
	}
	completed = true;
	} finally {

	// Close all streams; after a failure they are released without replacing their archives
	for (Iterator it = allZipFile.entrySet().iterator(); it.hasNext();) {
	    Map.Entry entry = (Map.Entry) it.next();
	    ZipFileWriter zipFileWriter = (ZipFileWriter) entry.getValue();
	    if (completed)
		zipFileWriter.close();
	    else
		zipFileWriter.abandon();
	}
	}
    }

    /**
     * Collects the elements whose attributes the list may have changed: entries with primitive 5
     * add their target, and entries with 7 or 10 add the parent of an attribute target. The set
     * removes duplicates, so each element is checked once.
     */
    private Set getAllNodesAttributesUpdated(PUL pul) {
	Set allNodesAttributesUpdated = new HashSet();

	if (pul != null && !pul.isEmpty()) {
	    for (Iterator iter = pul.iterator(); iter.hasNext();) {
		PULEntry pulEntry = (PULEntry) iter.next();
		switch (pulEntry.primitive) {
		case 5:
		    allNodesAttributesUpdated.add(pulEntry.targetId);
		    break;
		case 7:
		case 10:
		    // target is an attribute: check its parent element
		    if (pulEntry.targetId.getNodeKind() == Type.ATTRIBUTE
			    && pulEntry.targetId.getParent() != null) {
			allNodesAttributesUpdated.add(pulEntry.targetId.getParent());
		    }
		    break;
		}
	    }
	}

	return allNodesAttributesUpdated;
    }

    private void checkXUDY0021(Set allNodesAttributesUpdated) throws XQueryException {
	assert allNodesAttributesUpdated != null;
	assert !allNodesAttributesUpdated.isEmpty();

	for (Iterator it = allNodesAttributesUpdated.iterator(); it.hasNext();) {
	    NodeInfo nodeInfo = (NodeInfo) it.next();
	    assert nodeInfo != null;
	    assert nodeInfo.getNodeKind() == Type.ELEMENT;

	    checkXUDY0021(nodeInfo);
	}
    }

    /**
     * Compares the name codes of every ordered pair of attributes and throws on the first match;
     * for attributes a, b, c where a and c share a name code, the pair (0,2) throws with a's
     * display name.
     */
    private void checkXUDY0021(NodeInfo nodeInfo) throws XQueryException {
	assert nodeInfo != null;
	assert nodeInfo.getNodeKind() == Type.ELEMENT;

	ArrayList allAttributes = getAllAttributes(nodeInfo);
	if (allAttributes.size() > 1) {
	    for (int i = 0; i < allAttributes.size(); i++) {
		for (int j = 0; j < allAttributes.size(); j++) {
		    if (i != j) {
			Item attribute1 = (Item) allAttributes.get(i);
			Item attribute2 = (Item) allAttributes.get(j);
			int nameCode1 = ((NodeInfo) attribute1).getNameCode();
			int nameCode2 = ((NodeInfo) attribute2).getNameCode();

			if (nameCode1 == nameCode2) {
			    throw MediatorMessage.createException("XUDY002101",
				    ((NodeInfo) attribute1).getDisplayName());
			}
		    }
		}
	    }
	}
    }

    private ArrayList getAllAttributes(NodeInfo nodeInfo) {
	assert nodeInfo != null;
	assert nodeInfo.getNodeKind() == Type.ELEMENT;

	ArrayList allAttributes = new ArrayList();

	// iterate the attribute axis
	AxisIterator iter = nodeInfo.iterateAxis(Axis.ATTRIBUTE);
	// next() advances the axis and returns null at the end; current() then gives the same
	// attribute.
	while (iter.next() != null) {
	    Item attribute = iter.current();
	    allAttributes.add(attribute);
	}

	return allAttributes;
    }

    /**
     * Returns true when the plan's root is this operator, or is a PutExecPhysOpImpl whose child is
     * this operator; any deeper position returns false.
     */
    private boolean isApplyAutomaticUpdatesNeeded(ExecutionPlanImpl executionPlan) {
	assert executionPlan != null;

	boolean isApplyAutomaticUpdatesNeeded = false;

	PhysicalOperator root = executionPlan.getRoot();
	if (root == this) {
	    // We are at the top
	    isApplyAutomaticUpdatesNeeded = true;
	} else if (root instanceof PutExecPhysOpImpl) {
	    PutExecPhysOpImpl putExecPhysOpImpl = (PutExecPhysOpImpl) root;
	    if (putExecPhysOpImpl.getChild() == this) {
		// We are under a fn:put()
		isApplyAutomaticUpdatesNeeded = true;
	    }
	}

	return isApplyAutomaticUpdatesNeeded;
    }
}
