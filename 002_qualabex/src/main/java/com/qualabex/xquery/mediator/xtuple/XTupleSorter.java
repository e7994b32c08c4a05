package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.mediator.plan.SortPhysOpImpl;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.StringLiteral;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.sort.SortKeyDefinition;
import com.qualabex.xquery.saxon.sort.TupleSorter;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Sorts the XTuples produced by a child physical operator,
 * according to the order specs of an order by clause, using a TupleSorter.
 */
public class XTupleSorter
{
	private PhysicalOperator childPhysOp;
	private SortKeyDefinition[] sortKeyDefinitions;
	private boolean[] sortKeyIsGlobal; // otherwise it is operator-local
	private int[] positionToSortKeys;
	private boolean doMaterialize;

	/*
	 * Order by clause structures that are needed in the initialize() method.
	 * These are stored here when the constructor is called and reset to null
	 * in the initialize() method.
	 */
	private ExecutionPlanImpl plan;
	/**
	 * Lifecycle: the constructor stores the plan structures, initialize() runs once, execute()
	 * runs per evaluation, and next() drains the sorted iterator.
	 */
	private OrderByClause orderByClause;
	private Map variableToIndexMap;
	private String defaultCollation;

	private XTupleExpression base;
	private TupleSorter tupleSorter;

	/*
	 * This constructor saves all information that is needed for the initialize()
	 * method.
	 *
	 * @param variableToIndexMap is a map of variable names of childPhysOp
	 * to their indexes in the XTuples it produces.
	 * @param defaultCollation is the collation used when an order spec
	 * does not define one.
	 */
	public XTupleSorter(ExecutionPlanImpl plan,
						String defaultCollation,
						OrderByClause orderByClause,
						Map variableToIndexMap,
						PhysicalOperator childPhysOp,
						boolean doMaterialize)
			throws XQueryException
	{
		this.childPhysOp = childPhysOp;
		this.doMaterialize = doMaterialize;

		this.plan = plan;
		this.defaultCollation = defaultCollation;
		this.orderByClause = orderByClause;
		this.variableToIndexMap = variableToIndexMap;
	}

	/*
	 * Constructs sort keys and the TupleSorter, then resets the
	 * structures saved by the constructor.
	 */
	public void initialize(ExecutionContext executionContext) throws XQueryException
	{
		// Calling initialize() a second time trips this assert, and the plan fields it needs have
		// already been nulled.
		assert sortKeyDefinitions == null;

		ExpressionEvaluator expressionEvaluator =
			executionContext.getExpressionEvaluator();

		defineSortKeys(plan, orderByClause, variableToIndexMap, expressionEvaluator);

		base = new XTupleExpression(sortKeyIsGlobal, positionToSortKeys,
									childPhysOp, doMaterialize);

		// Definition i and positionToSortKeys[i] describe the same key. The keys themselves arrive
		// positionally from XTupleSequenceIterator, so the two arrays must stay in the same order.
		tupleSorter = new TupleSorter(base, sortKeyDefinitions);

		// type check the tupleSorter with a visitor on the static context
		ExpressionVisitor visitor = new ExpressionVisitor();
		visitor.setStaticContext(expressionEvaluator.makeSaxonStaticContext());
		tupleSorter.typeCheck(visitor, /*contextItem*/ (ItemType)null);

		// clear fields depending on the plan, 
		// they should not be used anymore
		plan = null;
		this.orderByClause = null;
		variableToIndexMap = null;
		defaultCollation = null;
	}

	/**
	 * Prepares context structures for the current XTupleSorter's execution.
	 */
	public void execute(ExecutionPlanContext planContext,
					   SortPhysOpImpl.SortContext operatorContext)
			throws XQueryException
	{
		ExpressionEvaluator expressionEvaluator =
			planContext.getExecutionContext().getExpressionEvaluator();

		assert(sortKeyDefinitions != null); // initialize() must have been called

		// The child is executed first and its context stored back, because base must hold that
		// context before tupleSorter.iterate() creates the iterator that reads it.
		operatorContext.child = childPhysOp.execute(planContext, operatorContext.child);
		base.setPlanContext(planContext);
		base.setPhysOpContext(operatorContext.child);
		// The sorted iterator lives in the operator context, and next(sit) reads from it.
		operatorContext.sit = tupleSorter.iterate(expressionEvaluator.getController().newXPathContext());
	}

	/*
	 * Returns the next tuple in the ordered enumeration
	 */
	public XTuple next(SequenceIterator sit) throws XQueryException
	{
		ObjectValue value = (ObjectValue)sit.next();
		// A null item means the sorted input is exhausted.
		if (value != null)
		{
			return (XTuple)value.getObject();
		}
		else
		{
			return null;
		}
	}

	/*
	 * Restarts the ordered enumeration with another iterator over the sorted tuples
	 */
	public void reset(SortPhysOpImpl.SortContext operatorContext) throws XQueryException
	{
		operatorContext.sit = operatorContext.sit.getAnother();
	}

	/*
	 * Sort key field definitions for this XTupleSorter contain only the
	 * meta-data for the defined sort keys, not how sort keys are extracted.
	 * Thus, each SortKeyDefinition has a DummySortKey expression.
	 */
	private static Expression DummySortKey = new ValueExpression(EmptySequence.getInstance());

	/**
	 * Defines the sort keys from the order specs of the order by clause.
	 */
	private void defineSortKeys(ExecutionPlanImpl plan, OrderByClause orderByClause,
			Map variableToIndexMap,
			ExpressionEvaluator expressionEvaluator) throws XQueryException
	{
		// Create sort key spec.
		ExpressionList specs = orderByClause.getOrderSpecList();
		ExpressionIterator it = specs.iterator();
		int size = specs.size();

		sortKeyIsGlobal = new boolean[size];
		positionToSortKeys = new int[size];
		sortKeyDefinitions = new SortKeyDefinition[size];
		for (int i = 0; i < size; i++)
		{
			// Create sort key.
			OrderSpec orderSpec = (OrderSpec) it.next();
			// Order specs must be plain variable references. Any other expression fails this cast.
			VarName variable = (VarName)orderSpec.getExpression();

			int index; // to be used in positionToSortKeys[i]
			// For example, "$price" becomes "price". This relies on toString() starting with the
			// dollar sign.
			String varName = variable.toString().substring(/*skip the dollar*/1);
			Integer ix = (Integer)variableToIndexMap.get(varName);
			// A variable produced by the child operator takes precedence over a plan-level
			// variable with the same name.
			if (ix != null)
			{
				sortKeyIsGlobal[i] = false;
				index = ix;
			}
			else
			{
				sortKeyIsGlobal[i] = true;
				// A global key indexes plan variables and is read from the plan context for each
				// tuple.
				index = plan.getIndexForVariable(varName);
			}
			assert (index >= 0);
			positionToSortKeys[i] = index;

			SortKeyDefinition skDef = new SortKeyDefinition();
			skDef.setSortKey(DummySortKey);

			// Set initial order.
			boolean asc = (orderSpec.getOrder() != OrderSpec.DESCENDING);
			String order = (asc ? "ascending" : "descending");
			skDef.setOrder(new StringLiteral(order));

			// Set empty ordering.
			skDef.setEmptyLeast(orderSpec.getEmptyOrder() != OrderSpec.GREATEST);

			// Set collation.
			final String collationName;
			Literal collationLiteral = orderSpec.getCollation();
			if (collationLiteral == null)
			{
				// Use default collation.
				collationName = defaultCollation;
			}
			else
			{
				// Use collation specified in sort key.
				collationName = collationLiteral.getCharacters();
			}
			// The collation is resolved here, once per initialize(), not per execution.
			skDef.setCollation(expressionEvaluator.
						getNewXPathContext().
						getCollation(collationName));

			// Set comparator.
			skDef.setFinalComparator(skDef.makeComparator(expressionEvaluator.getNewXPathContext()));

			// Add sort key spec with to sort keys.
			sortKeyDefinitions[i] = skDef;
		}
	}
}
