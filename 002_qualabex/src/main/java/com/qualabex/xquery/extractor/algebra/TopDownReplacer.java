/*
 * Swaps expressions in a tree for their mapped values: each visited node is looked up in the map
 * and, if found, put into its father's child slot. SimplifyOuterJoinVisitor fills the map with
 * old-to-new attribute expressions and runs this over outer-join operands.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

public class TopDownReplacer extends DefaultCompleteVisitor {
	Map _replaceMap = null;

	public TopDownReplacer(Map replaceMap) {
		_replaceMap = replaceMap;
	}

	public void setReplaceMap(Map replaceMap) {
		_replaceMap = replaceMap;
	}

	public Map getReplaceMap() {
		return _replaceMap;
	}

	private boolean replaceExpr(Expression arg, Expression father, boolean clone)
			throws XQueryException {
		boolean retVal = false;
		if (arg != null) {
			Expression replacer = (Expression) _replaceMap.get(arg);
			if (null != replacer) {
				if (clone) {
					replacer = replacer.cloneExpression();
				}
				boolean replaced = father.replaceChild(arg, replacer);
				assert (replaced);
				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	public void visit(Expression arg) throws XQueryException {
		// A replacement placed in a father is cloned, so each occurrence gets its own copy of the
		// map value.
		replaceExpr(arg, arg.getFather(), true);
	}

	@Override
	public void visit(AttributeExpression arg) throws XQueryException {
		replaceExpr(arg, arg.getFather(), true);
		Expression uderlyingExpr = arg.getUnderlyingExpr();
		if (uderlyingExpr != null) {
			// An attribute's underlying expression is replaced with the map value itself, not a
			// clone.
			replaceExpr(uderlyingExpr, arg, false);

		}
	}

}
