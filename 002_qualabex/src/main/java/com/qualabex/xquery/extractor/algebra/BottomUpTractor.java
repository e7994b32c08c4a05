/*
 * Climbs from a starting node through its chain of fathers. At each level it hands that node's
 * parameter or predicate expressions to a separate visitor, and it stops at the root or at a
 * configured end node.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Bottom up tree tractor
 */
public class BottomUpTractor extends DefaultAlgebraVisitor {

	private Expression _endNode = null;
	private AlgebraVisitor _visitor = null;
	/**
	 * Holds the child the climb has just come from, so that treat does not visit that child a
	 * second time at its father.
	 */
	private Expression _previousExpr = null;

	public BottomUpTractor() {
	}

	public BottomUpTractor(AlgebraVisitor visitor) {
		setVisitor(visitor);
	}

	public BottomUpTractor(AlgebraVisitor visitor, Expression endNode) {
		setEndNode(endNode);
		setVisitor(visitor);
	}

	public void setEndNode(Expression endNode) {
		_endNode = endNode;
	}

	public Expression getEndNode() {
		return _endNode;
	}

	public void setVisitor(AlgebraVisitor visitor) {
		_visitor = visitor;
	}

	public AlgebraVisitor getVisitor() {
		return _visitor;
	}

	/**
	 * Continues with the father
	 */
	public void visit(Expression arg) throws XQueryException {
		visitFather(arg);
	}

	public void visit(UnaryAlgebra arg) throws XQueryException {
		treat(arg.getParameterList());
		visitFather(arg);
	}

	public void visit(Join arg) throws XQueryException {
		treat(arg.getPredicateList());
		visitFather(arg);
	}

	public void visit(BinOpOuterJoin arg) throws XQueryException {
		treat(arg.getPredicateList());
		visitFather(arg);
	}

	protected void treat(List list) throws XQueryException {
		// With no visitor set, nothing is treated, but the climb through the fathers still goes
		// on.
		if (null != list && !list.isEmpty() && _visitor != null) {
			int maxI = list.size();
			for (int i = 0; i < maxI; i++) {
				Expression expr = (Expression) list.get(i);
				if (expr != _previousExpr)
					expr.accept(_visitor);
			}
		}
	}

	protected void visitFather(Expression arg) throws XQueryException {
		Expression father = arg.getFather();
		// The end node's own lists are still treated; only the step to its father is skipped.
		if (father != null && getEndNode() != arg) {
			// The old value is saved and restored around the recursive accept. Climbing from
			// predicate P to its Join, treat skips P, and the restore puts back the right value
			// for the caller's level.
			Expression currPreviousExpr = _previousExpr;
			_previousExpr = arg;
			father.accept(this);
			_previousExpr = currPreviousExpr;
		}
	}
}
