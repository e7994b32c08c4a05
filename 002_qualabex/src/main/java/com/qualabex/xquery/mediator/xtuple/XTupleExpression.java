/*
 * Wraps a physical operator as an Expression whose iterate() hands back an XTupleSequenceIterator
 * that pulls tuples from that operator and attaches their sort keys. The plan and operator
 * contexts are not derived from the XPathContext; they must be stored through setPlanContext and
 * setPhysOpContext before iterate() is called. Single-item evaluation, cardinality computation and
 * display only assert, because this expression is only ever iterated.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trace.ExpressionPresenter;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.type.TypeHierarchy;

import java.io.PrintStream;

class XTupleExpression extends Expression
{
	/**
	 * Parallel to positionToSortKeys with one entry per order spec: true means the index is looked
	 * up among the plan's current variables, false means it is an index into each XTuple.
	 */
	boolean[] sortKeyIsGlobal; // otherwise it is operator-local
	int[] positionToSortKeys;
	PhysicalOperator physOp;
	ExecutionPlanContext planContext;
	PhysicalOperatorContext operatorContext;
	boolean doMaterialize;

	public XTupleExpression(boolean[] sortKeyIsGlobal,
					int[] positionToSortKeys,
					PhysicalOperator physOp,
					boolean doMaterialize)
	{
		this.sortKeyIsGlobal = sortKeyIsGlobal;
		this.positionToSortKeys = positionToSortKeys;
		this.physOp = physOp;
		this.doMaterialize = doMaterialize;
	}

	/**
	 * Must be set again whenever the plan is executed, since iterate() forwards this field to each
	 * new iterator.
	 */
	public void setPlanContext(ExecutionPlanContext planContext)
	{
		this.planContext = planContext;
	}

	/**
	 * The iterator asserts this context is non-null on every next(), so it must be set before
	 * iteration starts.
	 */
	public void setPhysOpContext(PhysicalOperatorContext operatorContext)
	{
		this.operatorContext = operatorContext;
	}

	@Override
	public Expression copy()
	{
		// The copy shares the same arrays and operator but not the two contexts, so a copy needs
		// both setters called before it is iterated.
		return new XTupleExpression(sortKeyIsGlobal, positionToSortKeys, physOp, doMaterialize);
	}

	@Override
	public void explain(ExpressionPresenter out)
	{
		// No details available
		out.startElement("XTupleExpression");
		out.endElement();
	}

	@Override
	public int getImplementationMethod()
	{
		return 2;
	}

	@Override
	public int computeCardinality()
	{
		assert false; // not expected to be called
		return 0;
	}

	@Override
	public void display(int level, PrintStream out, Configuration config)
	{
		assert false; // not expected to be called
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException
	{
		// an order by clause cannot be the operand of a single item operation.
		assert false;
		return null;
	}

	@Override
	public ItemType getItemType(TypeHierarchy th)
	{
		// Items produced are ObjectValue wrappers rather than nodes or atomic values, so only the
		// general item type can be reported.
		return Type.ITEM_TYPE;
	}

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException
	{
		// the context parameter is not used; we rely on the planContext and
		// operatorContext fields, that are set from the outside.
		return new XTupleSequenceIterator(sortKeyIsGlobal, positionToSortKeys, 
								physOp, planContext, operatorContext, doMaterialize);
	}
}
