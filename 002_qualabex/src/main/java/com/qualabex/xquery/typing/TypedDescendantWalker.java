/*
 * Resolves the descendant axis by adding the context tree node's descendants, weighted by the
 * context's occurrence, to the type list and converting it into a result type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class TypedDescendantWalker extends XTreeWalker {

	public TypedDescendantWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		XTreeNode root = contextType.getTreeNode();  //返回XTreeNode的引用
		addDescendants(root, contextType.getOccurrence());
		return pathResolver_.xQNodes2XQType(getTypeList());
	}
}
