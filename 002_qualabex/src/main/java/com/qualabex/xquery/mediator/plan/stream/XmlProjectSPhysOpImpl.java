/*
 * Streaming operator that runs its child and wraps each value the child returns in a sequence that
 * views stream-backed items through a projecting reader built from the projection tree. Items that
 * carry no stream reader pass through unchanged. The tree is reset whenever the streamable source
 * changes. Each wrapping sequence reuses one projecting reader and one SItem for all of its items.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.projection.NamespacePolicy;
import com.qualabex.xquery.mediator.projection.StepListenerContext;
import com.qualabex.xquery.mediator.projection.Tree;
import com.qualabex.xquery.util.XQueryException;

class XmlProjectSPhysOpImpl
extends SPhysicalOperatorImpl
{
	private final SPhysicalOperator child;
	private final Tree tree;
	
	public XmlProjectSPhysOpImpl(
			int opId,
			String targetVariable,
			Tree tree,
			SPhysicalOperator child
	)
	{
		super(opId, targetVariable, null);
		assert child != null;
		this.child = child;
		assert tree != null;
		this.tree = tree;
	}
	
	public final SPhysicalOperator getChild()
	{
		return this.child;
	}
	
	public boolean applyXmlProjection()
	{
		return true;
	}
	
	public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
		this.tree.reset();
	}
	
	public void execute(SExecutionContext scontext) throws XQueryException {
		this.child.execute(scontext);
	}
	
	/**
	 * A null from the child means no more values and is passed through as null.
	 */
	public SValueRepresentation next(SExecutionContext scontext) throws XQueryException {
		SValueRepresentation val = this.child.next(scontext);
		if (val != null) {
			val = new XmlProjectSequence(scontext, val.iterate());
		}
		return val;
	}
	
	/**
	 * The projection tree is logged as its own node inside this operator, before the child's log.
	 */
	public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
		this.addCommonLoggingAttributes(loggerContext);
		
		loggerContext.beginOperator(this.getOperatorName());
		loggerContext.treeSerializer.beginNode("Projection tree", loggerContext.attributes);
		this.tree.logToTreeSerializer( loggerContext.treeSerializer )	;
		loggerContext.treeSerializer.endNode();
		this.child.log(loggerContext);
		loggerContext.endOperator();
	}
	
	public String getOperatorName() {
		return "XmlProjectSPhysOpImpl";
	}
	
	private class XmlProjectSequence
	extends AbstractSSequence {
		
		private SSequence seq;
		private SItem projectedItem;
		final ProjectingXQueryStreamReader projectingReader;
		
		public XmlProjectSequence(SExecutionContext scontext, SSequence seq) throws XQueryException {
			assert seq != null;
			this.seq = seq;
			// One SItem is reused for every projected item, so an item returned by nextItem stays
			// valid only until the next call.
			this.projectedItem = new SItem();
			this.projectingReader = new ProjectingXQueryStreamReader(
					scontext.shared.materializingContext,
					XmlProjectSPhysOpImpl.this.tree,
					new StepListenerContext(
							new NamespacePolicy(
									false,
									true
							)
					)
			);
			this.projectingReader.setCloseDelegatingReader(false);
		}
		
		/**
		 * Returns the quantifier of the underlying sequence.
		 */
		public int getQuantifier() {
			return this.seq.getQuantifier();
		}
		
		public SItem nextItem() throws XQueryException
		{
			SItem tmp = this.seq.nextItem();
			if( tmp == null ) {
				return null;
			}
			if( tmp.xsr != null ) {
				// Re-pointing the shared projecting reader at the new item's reader replaces the
				// view that any earlier item had.
				this.projectingReader.reset(tmp.xsr);
				this.projectedItem.xsr = this.projectingReader;
				return this.projectedItem;
			}
			else {
				return tmp;
			}
		}
	}
}
