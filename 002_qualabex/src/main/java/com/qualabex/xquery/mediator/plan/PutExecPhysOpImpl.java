package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Physical operator implementation for the put operator. 
 * 
 * This physical operator has only one child; once the child is exhausted,
 * it executes the put list of the execution context.
 */
public class PutExecPhysOpImpl extends PhysicalOperatorImpl {

	private PhysicalOperator child_;

	/**
	 * Context of the PutExec operator
	 */
	static class PutExecContext implements PhysicalOperatorContext {
		public PhysicalOperatorContext childContext;

		/**
		 * Ensures the put list runs at most once per execute. Execute clears it again.
		 */
		public boolean done;
	}

	public PutExecPhysOpImpl(PhysicalOperator child) {
		super(Quantifier.ZERO_OR_MORE, 1);
		this.child_ = child;
	}

	/**
	 * @return Child of the put expression.
	 */
	public PhysicalOperator getChild() {
		return this.child_;
	}

	/**
	 * Accept visitor.
	 */
	@Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/**
	 * Open the put operator.
	 */
	@Override
	public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext parentContext)
		throws XQueryException {

		PutExecContext childContext;
		if (parentContext == null) {
			childContext = new PutExecContext();
		} else {
			childContext = (PutExecContext) parentContext;
		}

		// When a context is reused, the child is re-executed with its previous context.
		childContext.childContext = child_.execute(context, childContext.childContext);
		childContext.done = false;
		return childContext;
	}

	/**
	 * Next.
	 */
	@Override
	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext operatorContext) throws XQueryException {
		XTuple next = child_.next(context, ((PutExecContext) operatorContext).childContext);
		// The put list runs when the child first reports exhaustion, so it runs only after every
		// child tuple has been returned. Later calls still return null but do not run the list
		// again.
		if (next == null && !((PutExecContext) operatorContext).done) {
			// Execute the put list if no next tuple exists, and if it not done yet.
			List putList = context.getExecutionContext().getPutList();
			// The duplicate-URI check covers the whole list before any entry is stored, so a
			// conflict stores nothing.
			checkXUDY0031(putList);
			executePutList(context, putList);
			((PutExecContext) operatorContext).done = true;
		}
		return next;
	}

	/**
	 * Method to execute the put list by saving the item associated with each put.
	 * 
	 * @param context
	 *            Execution plan context needed for the store.
	 * @param putList
	 *            List of put entry objects, if <code>null</code>, then it is just ignored and no actions are performed.
	 */
	public void executePutList(ExecutionPlanContext context, List putList) throws XQueryException {
		// Debug output
		Logger log = LogManager.getInstance().comEllefenXqueryMediatorPlan;
		// The buffer is created only when logging is enabled, and every later append is guarded by
		// the same check.
		StringBuffer sb = null;
		if (log.isLoggable()) {
			sb = new StringBuffer();
			sb.append("EXECUTING PUT\r\n");
		}

		// Perform the put
		if (putList != null) {
			Iterator iter = putList.iterator();
			while (iter.hasNext()) {
				PutEntry put = (PutEntry) iter.next();
				// Debug output
				if (log.isLoggable()) {
					sb.append("- ");
					sb.append(put.toString());
					sb.append("\r\n");
				}
				// Entries are stored in list order.
				BuiltInFunctionPhysOpImpl.FnPut.putEntry(context, put);
			}
		}

		// Debug output
		if (log.isLoggable()) {
			log.log(sb.toString());
		}
	}

	/**
	 * Static method to check the put list for XUDY0031, i.e. two put entries
	 * with the same URI.
	 * 
	 * @param putList
	 *            Should be the put list that comes from the dynamic context.
	 * @throws XQueryException
	 *             Exception with the error code XUDY0031.
	 */
	private static void checkXUDY0031(List putList) throws XQueryException {
		if (putList != null) {
			// For example, if two entries both have uri "a.xml", the second throws XUDY0031 with
			// its own location. A null list passes the check.
			Set allUri = new HashSet();
			Iterator iter = putList.iterator();
			while (iter.hasNext()) {
				PutEntry put = (PutEntry) iter.next();
				String uri = put.uri;
				boolean isAdded = allUri.add(uri);
				if (!isAdded) {
					throw MediatorMessage.createException("XUDY0031", new String[] { uri }, put.location);
				}
			}
		}
	}

}
