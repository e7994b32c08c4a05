package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.algebra.AlgebraPreOrderVisitor;
import com.qualabex.xquery.mediator.algebra.AlgebraUtil;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.algebra.XDJoin;
import com.qualabex.xquery.mediator.algebra.XEvery;
import com.qualabex.xquery.mediator.algebra.XIf;
import com.qualabex.xquery.mediator.algebra.XOuterJoin;
import com.qualabex.xquery.mediator.algebra.XSome;
import com.qualabex.xquery.mediator.algebra.XSource;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

/**
 * This is a visitor for an algebra expression tree. After the visit the batchInfo will have the set of variables which
 * can be batched on and the list of <code>XSource</code>s with which they are to be associated.
 * 
 * The algebra expression describing a path expression will typically be of a form like: <div>
 * <pre>
 *      LEFT DOUBLEQ(FOR $v05_1 DOUBLEQ$v04_1)
 *         LEFT Djoin(()
 *            leftChild:
 *               XSource(DistinctValues: $v04_1, $v03_1)
 *            rightChild:
 *               XSource(PathExpr: "ORDERS":/ORDERS/ROWSET/ROW, XN_ORDERS, $_TUPLE_AT, $v04_1, $v05_1)
 *          )
 *          rightChild:
 *             ...
 * 		</pre>
 * </div> Here the <code>XSource(PathExpr...)</code> is the one which will receive the
 * optimization. So the task of the <code>batchInfoVisitor</code> is to return in the <code>batchInfo</code> the
 * variables <code>$v04_1, $v03_1</code> and all <code>XSources/PathExpr...</code> below Djoin. It may of course be that
 * there is more than one batchable <code>XSource</code> below Djoin.
 */
class BatchInfoVisitor extends AlgebraPreOrderVisitor {

    private BatchInfo batchInfo;
	private Set leftVars;
    private PrepareContextImpl algebraPrepareContext;

    /**
     * batchInfo is filled in place and accumulates across every XSource visited. leftVars holds
     * the variables the left side binds.
     */
    BatchInfoVisitor(BatchInfo batchInfo, Set leftVars, PrepareContextImpl algebraPrepareContext) {
		this.batchInfo = batchInfo;
		this.leftVars = leftVars;
		this.algebraPrepareContext = algebraPrepareContext;
    }

    /**
     * Visit a <code>XDJoin</code> operator. Only visit leftChild.
     */
    public void visit(XDJoin operator) throws XQueryException {
		// Batching looks only below the left child, so an XSource in the right child is never
		// recorded here.
		operator.getLeftChild().accept(this);
    }

    /**
     * Visit a <code>XEvery</code> operator. Only visit the first child.
     */
    public void visit(XEvery operator) throws XQueryException {
		operator.getChild(0).accept(this);
    }

    /**
     * Visit a <code>XIf</code> operator. Do not visit any child.
     */
    public void visit(XIf operator) throws XQueryException {
    }

    /**
     * Visit a <code>XOuterJoin</code> operator, this is an unexpected case.
     * 
     * @throws <code>XQueryException</code> always
     */
    public void visit(XOuterJoin operator) throws XQueryException {
		// Hitting an outer join aborts the whole visit with an exception. No partial batchInfo is
		// meant to be used after that.
		throw new XQueryException();
    }

    /**
     * Visit a <code>XSome</code> operator. Only visit the first child.
     */
    public void visit(XSome operator) throws XQueryException {
		operator.getChild(0).accept(this);
    }

    /**
     * Visit some type of <code>XSource</code> operator. If the conditions are right for a batching of this XSource then
     * add the external variables to the <code>batchInfo</code> and add to it the <code>XSource</code> it self.
     */
    public void visit(XSource operator) throws XQueryException {
		Set extVars = operator.getAllExternalVariables();
	
		// An XSource qualifies only if all of these hold. It has at least one external variable.
		// It is not a single file, builtin or stream source, and it is not an SQL update. Its
		// source supports temp tables. Every external variable is bound on the left. When it
		// qualifies, its variables are merged with those of earlier qualifying XSources.
		if (extVars.size() > 0 && !AlgebraUtil.isSingleSourceFileOrBuiltin(operator)
			&& !AlgebraUtil.isSingleSourceStream(operator) && !operator.isSqlUpdate() &&
                SourceId.isTempTableSupported(operator.getSourceId(), algebraPrepareContext) &&
		    leftVars.containsAll(extVars)) {
		    batchInfo.batchVars.addAll(extVars);
		    batchInfo.xSources.add(operator);
		}
    }
}
